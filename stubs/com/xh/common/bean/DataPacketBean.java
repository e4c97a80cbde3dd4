// Stand-in for the maker's common module handwriting data packet (com.xh.common.bean); only its
// type is used here.
package com.xh.common.bean;

public class DataPacketBean {
}
