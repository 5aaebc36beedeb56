package com.pritera.shcccd

import android.content.Intent
import androidx.compose.ui.test.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * search opens Student Info, types the query and taps the search icon. The first test opens a
 * result's details, checks the fields and history, and checks that the certificate opens a PDF
 * viewer intent with a content URI. The second checks the empty-result message.
 */
class StudentInfoTest : AppTest() {
    private fun search(q: String) {
        open("Student Info")
        rule.onNode(hasSetTextAction()).performTextInput(q)
        rule.onNodeWithContentDescription("Search").performClick()
    }

    @Test
    fun searchShowsDetailsAndOpensCertificate() {
        val log = """"history":[{"date":"2025-03-01","description":"Talking in class","points":5,"teacher_ic":"T1"}]"""
        reply("search_student", "[" + student("180312-10-1234", "John Lee", ""","bt_cert":"JVBERi0xLjQK",$log""")
            .replace("\"is_bt\":0", "\"is_bt\":1") + "]")
        search("John")
        waitText("John Lee")
        rule.onNodeWithText("John Lee").performClick()
        rule.onNodeWithText("180312-10-1234").assertExists()
        rule.onNodeWithText("Talking in class").assertExists()
        rule.onNodeWithText("Yes").assertExists()
        rule.onNodeWithText("View Certificate").performScrollTo().performClick()
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/pdf", intent.type)
        assertEquals("content", intent.data!!.scheme)
        assertTrue(request("search_student").path!!.contains("query=John"))
    }

    @Test
    fun notFoundShowsMessage() {
        reply("search_student", "[]", 404)
        search("Nobody")
        // The empty array is shown as "No student found" rather than as an error message, although
        // the reply status is 404.
        waitText("No student found")
    }
}
