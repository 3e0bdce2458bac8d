// Stands in for the Baidu map SDK's base of the layers a MapView holds.
package com.baidu.mapapi.map;

public class Overlay {
}
