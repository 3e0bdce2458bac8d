// Stands in for the Baidu map SDK's MKAddrInfo, a search result the app receives but never reads.
package com.baidu.mapapi.search;

public class MKAddrInfo {
}
