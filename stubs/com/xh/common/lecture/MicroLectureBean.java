// Stand-in for the maker's common module micro-lecture bean (com.xh.common.lecture); only its type
// is used here (the element type of CommonApi.getLecturesList's result).
package com.xh.common.lecture;

public class MicroLectureBean {
}
