// Stand-in for the maker's common module knowledge-point bean (com.xh.common.bean); only its type
// is used here (the element type of HomeApi.getKnowledge's result).
package com.xh.common.bean;

public class KnowledgeChildBean {
}
