package com.pritera.shcccd

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

/**
 * Stubs one date, one class and two students, both marked present. openAndSave taps Anna Lim to
 * untick her, then saves. The tests check that the posted body carries each tick, that an HTTP
 * failure toasts its code, and that a slower earlier class load cannot change the list being
 * saved.
 */
class AttendanceTest : AppTest() {
    @Before
    fun answers() {
        reply("get_class_date", """{"status":"success","dates":[{"event_id":"2","description":"2026-01-11 Sunday Class"}]}""")
        reply("get_course_by_teacher", """{"status":"success","courses":[{"class_id":"101","course_id":"1","class_name":"Year 1 St. Joseph"}]}""")
        reply("get_students_by_class", """{"status":"success","students":[${student("A1", "Peter Wong", ",\"status\":1")},
            ${student("B2", "Anna Lim", ",\"status\":1")}]}""")
    }

    private fun openAndSave() {
        open("Attendance")
        waitText("Anna Lim")
        // event_id=2 is the one date from get_class_date.
        assertEquals("/api/get_students_by_class.php?class_id=101&event_id=2", request("get_students_by_class").path)
        // The tap flips B2 from status 1 to 0, which the expected body records.
        rule.onNodeWithText("Anna Lim").performClick()
        rule.onNodeWithText("Save Attendance").performClick()
    }

    @Test
    fun savesTicksOfTheClassForTheDate() {
        reply("save_attendance", """{"status":"success","message":"Attendance saved successfully"}""")
        openAndSave()
        assertEquals("""{"event_id":"2","class_id":"101","attendance_list":[{"ic_no":"A1","status":1},{"ic_no":"B2","status":0}]}""",
            request("save_attendance").body.readUtf8())
        waitToast("Saved Successfully!")
    }

    @Test
    fun failedSaveShowsHttpCode() {
        reply("save_attendance", "", 500)
        openAndSave()
        // An empty 500 reply produces a toast containing the HTTP code.
        waitToast("Error: Failed to save attendance (Error 500)")
    }

    @Test
    fun onlyTheSelectedClassListIsShown() {
        reply("save_attendance", """{"status":"success","message":"ok"}""")
        chooseYear2WhileYear1Loads("Attendance")
        waitText("Anna Lim")
        rule.onNodeWithText("Late Chan").assertDoesNotExist()
        rule.onNodeWithText("Save Attendance").performClick()
        // class_id 102 with both students still ticked shows that Year 1's late "Late Chan" reply
        // never entered the list.
        assertEquals("""{"event_id":"2","class_id":"102","attendance_list":[{"ic_no":"A1","status":1},{"ic_no":"B2","status":1}]}""",
            request("save_attendance").body.readUtf8())

        reply("get_students_by_class", "", 500) // and a failed load leaves nothing to save under Year 3
        choose("Year 2", "Year 3")
        // After the failed load the screen reports that no students are loaded, so there is
        // nothing to save.
        waitText("No students loaded")
    }
}
