package com.pritera.shcccd

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Runs MainActivity under Robolectric against okhttp's MockWebServer as the back end. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    private val replies = ConcurrentHashMap<String, MockResponse>()

    // Started before the rule creates the activity, which reads the base URL when it is built.
    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = replies[api(request)] ?: MockResponse().setResponseCode(404)
        }
        start()
        System.setProperty("shcccd.baseUrl", url("/").toString())
    }

    init {
        UserSession.clear() // an object, so it outlives the previous test
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun shutdown() = server.shutdown()

    private fun api(request: RecordedRequest) = request.path!!.substringAfter("/api/").substringBefore(".php")

    /** Answers every later call of api/[api].php with [body]; calls with no answer get 404. */
    fun reply(api: String, body: String, code: Int = 200) {
        replies[api] = MockResponse().setResponseCode(code).setBody(body)
    }

    /**
     * Opens [entry] with classes Year 1 to 3 (ids 101 to 103) on offer and chooses Year 1, whose
     * students ("Late Chan") come a second late, then Year 2 before they come, and waits them out.
     */
    fun chooseYear2WhileYear1Loads(entry: String) {
        reply("get_course_by_teacher", """{"status":"success","courses":[{"class_id":"101","course_id":"1","class_name":"Year 1"},
            {"class_id":"102","course_id":"2","class_name":"Year 2"},{"class_id":"103","course_id":"3","class_name":"Year 3"}]}""")
        val others = server.dispatcher
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = if ("class_id=101" !in request.path!!) others.dispatch(request)
                else MockResponse().setBody("""{"status":"success","students":[${student("C3", "Late Chan")}]}""").setHeadersDelay(1, TimeUnit.SECONDS)
        }
        open(entry)
        rule.onNodeWithText("Select Class").performClick()
        waitText("Year 1") // the menu fills when the courses come
        rule.onNodeWithText("Year 1").performClick()
        choose("Year 1", "Year 2")
        Thread.sleep(1500)
    }

    fun choose(current: String, next: String) {
        rule.onNodeWithText(current).performClick()
        rule.onNodeWithText(next).performClick()
    }

    fun waitText(text: String) = rule.waitUntil(5000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    // waitForIdle runs the main looper, where the result callbacks post their toasts.
    fun waitToast(text: String) = rule.waitUntil(5000) {
        rule.waitForIdle()
        ShadowToast.getTextOfLatestToast() == text
    }

    /** The next recorded call of api/[api].php, skipping calls of other paths. */
    fun request(api: String): RecordedRequest {
        while (true) server.takeRequest(5, TimeUnit.SECONDS)!!.let { if (api(it) == api) return it }
    }

    fun login(): RecordedRequest {
        reply("login", """{"status":"success","name":"Mary Tan","userId":"800101-14-5678"}""")
        rule.onNodeWithText("Username").performTextInput("teacher1")
        rule.onNodeWithText("Password").performTextInput("pass123")
        rule.onNodeWithText("Login").performClick()
        waitText("Welcome, Mary Tan")
        return request("login")
    }

    fun open(entry: String) {
        login()
        rule.onNodeWithText(entry, substring = true).performClick()
    }

    fun student(ic: String, name: String, extra: String = "") = """{"ic_no":"$ic","name_en":"$name","name_chi":null,
        "student_photo":null,"dob":"2018-03-12","gender":"M","status":null,"address":"1 Jalan Gereja","hp_no":"0123456789",
        "curr_class":"Year 1","is_bt":0,"bt_date":"","is_fc":0,"fc_date":"","is_cf":0,"cf_date":""$extra}"""
}
