@file:JvmName("CatalogMasteryCalculatorKt")

package com.xh.aitutor.topictraining.model

/**
 * 知识点掌握率计算器
 */
object CatalogMasteryCalculator {
    
    /**
     * 计算子节点的掌握率
     * @param session 会话状态
     * @return 掌握率 (0-100)
     */
    fun calculateMasteryFromSession(session: Session?): Int {
        // A null session or any status other than completed or in_progress yields 0.
        return when (session?.status) {
            "completed" -> 100      // 已完成：100%
            "in_progress" -> 50     // 进行中：50%
            "not_started", "" -> 0  // 未开始或空状态：0%
            else -> 0
        }
    }
    
    /**
     * 计算父节点的掌握率
     * 规则：已完成的子节点数量 / 总子节点数量 * 100
     * @param children 子节点列表
     * @return 掌握率 (0-100)
     */
    fun calculateParentMastery(children: List<Catalog>): Int {
                    if (children.isEmpty()) return 0

            // A child counts as completed by its own session or, for a child with children of
            // its own, by the full mastery computed for it before its parent.
            val completedCount = children.count { it.session?.status == "completed" || it.mastery >= 100 }
        // The result is truncated, not rounded: 2 of 3 completed gives 66.
        return (completedCount.toDouble() / children.size * 100).toInt()
    }
    
    /**
     * 计算父节点的掌握率（按平均值计算）
     * 规则：所有子节点掌握率的平均值
     * @param children 子节点列表
     * @return 掌握率 (0-100)
     */
    fun calculateParentMasteryByAverage(children: List<Catalog>): Int {
        if (children.isEmpty()) return 0
        
        val totalMastery = children.sumOf { it.mastery }
        // Integer truncation applies: children at 100, 50 and 0 give 50.
        return (totalMastery.toDouble() / children.size).toInt()
    }
    
    /**
     * 递归计算整个目录树的掌握率
     * @param catalogs 目录列表
     */
    fun updateTreeMastery(catalogs: MutableList<Catalog>) {
        // Children are updated before their parent, so parent values see fresh child results.
        catalogs.forEach { catalog ->
            if (catalog.children.isNotEmpty()) {
                // 先递归计算子节点
                updateTreeMastery(catalog.children)
                // 再计算当前节点
                catalog.updateMasteryBasedOnChildren()
            } else {
                // 叶子节点，直接根据session计算
                catalog.updateMasteryFromSession()
            }
        }
    }
}

/**
 * Catalog的扩展函数，方便调用
 */
fun Catalog.updateMasteryFromSession() {
    this.mastery = CatalogMasteryCalculator.calculateMasteryFromSession(this.session)
}

fun Catalog.updateMasteryBasedOnChildren() {
    // This uses the completed-count rule, not the average rule.
    this.mastery = CatalogMasteryCalculator.calculateParentMastery(this.children)
}
