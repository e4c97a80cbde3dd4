@file:JvmName("CatalogMasteryCalculatorKt")

package com.xh.aitutor.topictraining.model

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
