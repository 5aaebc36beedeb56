package com.pritera.shcccd

import androidx.compose.ui.test.*
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * record opens Conduct for one student with 5 deduction points in Q2, then types a description and
 * 3 points and saves against the given reply. The tests check that the posted record carries the
 * logged-in teacher's id, and that a refusal toasts the server's own message.
 */
class ConductTest : AppTest() {
    private fun record(answer: String, code: Int = 200) {
        reply("get_course_by_teacher", """{"status":"success","courses":[{"class_id":"101","course_id":"1","class_name":"Year 1"}]}""")
        reply("get_students_by_class", """{"status":"success","students":[${student("A1", "Peter Wong", ",\"q2_deductions\":5")}]}""")
        reply("save_misconduct", answer, code)
        open("Conduct")
        // Missing Q1 deductions display as 0.
        waitText("Deductions Q1 0 · Q2 5")
        rule.onNodeWithText("Record").performClick()
        rule.onNode(hasText("Description") and hasSetTextAction()).performTextInput("Late")
        rule.onNode(hasText("Points") and hasSetTextAction()).performTextInput("3")
        rule.onNodeWithText("Save").performClick()
    }

    @Test
    fun savesRecordWithTheTeacher() {
        record("""{"status":"success","message":"ok"}""")
        // Points are sent as a number, and teacher_ic is the userId from the login reply.
        assertEquals("""{"student_ic":"A1","class_id":"101","description":"Late","points":3,"teacher_ic":"800101-14-5678"}""",
            request("save_misconduct").body.readUtf8())
        waitToast("Saved Successfully!")
    }

    @Test
    fun refusalShowsServerMessage() {
        // A 400 status with a JSON body: the toast uses the body's message, not the code.
        record("""{"status":"error","message":"Description required"}""", 400)
        waitToast("Error: Description required")
    }
}
