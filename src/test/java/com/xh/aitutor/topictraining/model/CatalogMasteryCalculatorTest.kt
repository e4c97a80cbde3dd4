/*
 * Checks CatalogMasteryCalculator on small catalog trees. The leaves carry only a session status.
 * Leaves take their mastery from that status, and parents count their completed children.
 */
package com.xh.aitutor.topictraining.model

import org.junit.Assert.assertEquals
import org.junit.Test

class CatalogMasteryCalculatorTest {

    private fun leaf(id: String, status: String?) =
        Catalog(catalogId = id, session = Session(status = status, curStep = null, doneSteps = null))

    @Test
    fun treeMasteryCountsCompletedChildrenAndLeavesFollowTheirSession() {
        val chapter = Catalog(
            catalogId = "c1",
            children = mutableListOf(leaf("t1", "completed"), leaf("t2", "in_progress"), leaf("t3", "not_started"))
        )
        val lone = leaf("c2", "in_progress")
        val tree = mutableListOf(chapter, lone)

        CatalogMasteryCalculator.updateTreeMastery(tree)

        // Leaf mastery by status: completed gives 100, in_progress 50 and not_started 0.
        assertEquals(listOf(100, 50, 0), chapter.children.map { it.mastery })
        // One of three children completed: truncated, and the in-progress child's 50 does not count.
        assertEquals(33, chapter.mastery)
        assertEquals(50, lone.mastery)
    }

    @Test
    fun aMiddleNodeWhoseChildrenAreAllCompletedCountsAsCompletedForItsParent() {
        val section = Catalog(catalogId = "s1", children = mutableListOf(leaf("t1", "completed"), leaf("t2", "completed")))
        val chapter = Catalog(catalogId = "c1", children = mutableListOf(section, leaf("t3", "not_started")))

        CatalogMasteryCalculator.updateTreeMastery(mutableListOf(chapter))

        assertEquals(100, section.mastery)
        // The section counts as completed, so the chapter has one of two children done: 100 × 1 /
        // 2 = 50.
        assertEquals(50, chapter.mastery)
    }

    @Test
    fun unknownOrMissingSessionStatusGivesNoMastery() {
        assertEquals(0, CatalogMasteryCalculator.calculateMasteryFromSession(null))
        // An unrecognised status such as paused gives 0, the same as no session.
        assertEquals(0, CatalogMasteryCalculator.calculateMasteryFromSession(Session(status = "paused", curStep = null, doneSteps = null)))
        // No children gives 0 rather than a division by zero.
        assertEquals(0, CatalogMasteryCalculator.calculateParentMastery(emptyList()))
    }
}
