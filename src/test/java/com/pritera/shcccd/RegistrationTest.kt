package com.pritera.shcccd

import androidx.compose.ui.test.*
import org.junit.Assert.*
import org.junit.Test

/**
 * start stubs one course and opens the form. One test fills the required fields and checks the
 * posted body and the toast. The other submits an invalid form and checks that errors show and no
 * request is sent.
 */
class RegistrationTest : AppTest() {
    private fun start() {
        reply("get_courses", """{"status":"success","courses":[{"course_id":1,"desc1":"Year 1","desc2":"","subject":"CCD"}]}""")
        open("Registration")
        waitText("English Name")
        // Takes the courses call off the queue, so a later request() starts after it.
        request("get_courses")
    }

    /**
     * Scrolls first because the form is taller than the screen.
     */
    private fun type(label: String, v: String) = rule.onNodeWithText(label).performScrollTo().performTextInput(v)

    private fun register() = rule.onNodeWithText("Register").performScrollTo().performClick()

    @Test
    fun validFormIsSentAndServerMessageToasted() {
        start()
        type("English Name", "Anna Lee")
        type("IC Number", "120315-14-5671")
        type("Address", "1 Jalan Gereja")
        type("Phone Number", "0123456789")
        rule.onNodeWithText("Course").performScrollTo().performClick()
        rule.onNodeWithText("Year 1").performClick()
        reply("register_student", """{"status":"success","message":"Student registered"}""")
        register()
        val r = request("register_student")
        val body = r.body.readUtf8()
        assertEquals("/api/register_student.php", r.path)
        // Substring checks are used so the order and the other fields of the body do not matter;
        // course_id is expected as a number.
        listOf(""""name_en":"Anna Lee"""", """"ic_no":"120315-14-5671"""", """"course_id":1""").forEach {
            assertTrue(body, body.contains(it))
        }
        waitToast("Student registered")
    }

    @Test
    fun invalidFormShowsErrorsAndSendsNothing() {
        start()
        type("IC Number", "121332-14-5671")
        // Counting requests before and after the tap proves that validation stopped the call.
        val before = server.requestCount
        register()
        waitText("English name is required")
        waitText("Invalid date in IC")
        assertEquals(before, server.requestCount)
    }
}
