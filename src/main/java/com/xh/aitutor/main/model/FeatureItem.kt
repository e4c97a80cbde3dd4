package com.xh.aitutor.main.model

// 项目数据实体类
data class FeatureItem(
    val id: String,
    val title: String
)
