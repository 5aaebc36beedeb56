package com.pritera.shcccd

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * Checks that login posts the credentials as JSON and stores the returned userId, and that logout
 * from the menu clears it. It also opens each dashboard entry and comes back, and checks that a
 * refused login shows the server message.
 */
class LoginTest : AppTest() {
    @Test
    fun loginOpensDashboardAndLogoutReturns() {
        val login = login()
        assertEquals("/api/login.php", login.path)
        assertEquals("""{"username":"teacher1","password":"pass123"}""", login.body.readUtf8())
        // The value comes from the stubbed login reply's userId.
        assertEquals("800101-14-5678", UserSession.userId)
        rule.onNodeWithContentDescription("More options").performClick()
        rule.onNodeWithText("Logout / 登出").performClick()
        waitText("Username")
        assertNull(UserSession.userId)
    }

    @Test
    fun everyDashboardEntryOpensItsScreenAndBackReturns() {
        login()
        // The English half is matched against the dashboard labels; the Chinese half is the title
        // each screen shows in its header.
        for ((entry, title) in listOf("Registration" to "学员注册", "Student Info" to "学员资料", "Attendance" to "学员考勤",
                "Assessment" to "学员评估", "Conduct" to "学员操行")) {
            rule.onNodeWithText(entry, substring = true).performClick()
            waitText(title)
            rule.onAllNodes(hasClickAction()).onFirst().performClick() // the header's back button
            waitText("Welcome, Mary Tan")
        }
    }

    @Test
    fun refusedLoginShowsServerMessage() {
        // The refusal comes with HTTP 200, so only the body's status marks it as an error.
        reply("login", """{"status":"error","message":"Invalid username or password"}""")
        rule.onNodeWithText("Username").performTextInput("teacher1")
        rule.onNodeWithText("Password").performTextInput("wrong")
        rule.onNodeWithText("Login").performClick()
        waitText("Invalid username or password")
        assertNull(UserSession.userId)
    }
}
