// Stands in for the Baidu map SDK's MKBusLineResult, a search result the app receives but never reads.
package com.baidu.mapapi.search;

public class MKBusLineResult {
}
