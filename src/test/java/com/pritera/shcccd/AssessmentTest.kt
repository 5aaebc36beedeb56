package com.pritera.shcccd

import androidx.compose.ui.test.*
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Checks the assessment screen against stubbed replies. Editing Q1 must post the class id with the
 * other marks blank, then reload the list. A slower Year 1 reply must not replace Year 2's list,
 * and a failed Year 3 load must clear it.
 */
class AssessmentTest : AppTest() {
    @Test
    fun savesEditedMarksOfTheStudent() {
        reply("get_course_by_teacher", """{"status":"success","courses":[{"class_id":"101","course_id":"1","class_name":"Year 1"}]}""")
        reply("get_students_by_class", """{"status":"success","students":[${student("A1", "Peter Wong", ",\"q1_marks\":\"70\"")}]}""")
        reply("save_assessment", """{"status":"success","message":"ok"}""")
        open("Assessment")
        // Missing q2 marks show as "-" in the summary.
        waitText("Q1 70 · Q2 -")
        // Assessment loads send an empty event_id.
        assertEquals("/api/get_students_by_class.php?class_id=101&event_id=", request("get_students_by_class").path)
        rule.onNodeWithText("Assess").performClick()
        // hasSetTextAction picks the editable Q1 field rather than text that merely contains "Q1".
        rule.onNode(hasText("Q1") and hasSetTextAction()).performTextReplacement("85")
        rule.onNodeWithText("Save").performClick()
        assertEquals("""{"ic_no":"A1","class_id":"101","q1":"85","q2":"","q3":"","q4":""}""",
            request("save_assessment").body.readUtf8())
        waitToast("Saved Successfully!")
        // The edit dialog closes after a successful save.
        rule.onNodeWithText("Save").assertDoesNotExist()
        request("get_students_by_class") // list reloaded
    }

    @Test
    fun onlyTheSelectedClassListIsShown() {
        reply("get_students_by_class", """{"status":"success","students":[${student("A1", "Peter Wong")}]}""")
        chooseYear2WhileYear1Loads("Assessment")
        waitText("Peter Wong")
        rule.onNodeWithText("Late Chan").assertDoesNotExist()

        // The 500 reply with an empty body stands for a failed load.
        reply("get_students_by_class", "", 500) // and a failed load leaves no list under Year 3
        choose("Year 2", "Year 3")
        rule.waitUntil(5000) { rule.onAllNodesWithText("Peter Wong").fetchSemanticsNodes().isEmpty() }
    }
}
