/*
 * Hosts a single-activity Compose app whose visible screen is one remembered Screen value,
 * starting at Login and reached from the dashboard (Success) for each feature screen. A login
 * click runs performLogin, which calls the lazily built Retrofit ApiService in lifecycleScope; its
 * callback fills UserSession and switches the screen. Every public method except openPdf wraps one
 * ApiService call the same way and reports to a callback either a success flag or data, plus an
 * optional message. getTeacherCourses reads UserSession.userId, so it only reaches the network
 * after a login has stored an ID.
 */
package com.pritera.shcccd

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.pritera.shcccd.ui.AssessmentScreen
import com.pritera.shcccd.ui.AttendanceScreen
import com.pritera.shcccd.ui.ConductScreen
import com.pritera.shcccd.ui.LoginScreen
import com.pritera.shcccd.ui.RegistrationScreen
import com.pritera.shcccd.ui.StudentInfoScreen
import com.pritera.shcccd.ui.SuccessScreen
import com.pritera.shcccd.ui.theme.SHCCCDTheme
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MainActivity : ComponentActivity() {

    /**
     * Retrofit requires a base URL ending in "/"; relative endpoint paths are resolved against it.
     * The system property shcccd.baseUrl points it at another back end (the stand-in in stubs/).
     */
    private val baseUrl = System.getProperty("shcccd.baseUrl") ?: "https://portal.example/"

    // Retrofit instance
    private val apiService: ApiService by lazy {
        // The logging interceptor is the only one added, so the client otherwise keeps OkHttp's
        // default timeouts and behaviour.
        val logging = HttpLoggingInterceptor()
        // request bodies carry login passwords, so only the request line is logged
        logging.level = HttpLoggingInterceptor.Level.BASIC

        val okHttp = OkHttpClient.Builder()
            .addInterceptor(logging)
            .build()

        // Because the property is lazy, the client and converter are built on the first API call
        // rather than when the activity is constructed; Gson maps JSON bodies to the request and
        // response classes.
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the composed content is laid out edge to edge behind the
        // system bars.
        enableEdgeToEdge()
        setContent {
            SHCCCDTheme {
                // remember keeps this across recompositions only; if the activity is recreated,
                // for example on rotation, composition restarts and the screen goes back to Login.
                var screen by remember { mutableStateOf<Screen>(Screen.Login) }

                // login state persisted across recompositions
                var isLoading by remember { mutableStateOf(false) }
                // Null means no message is shown; it is cleared on each new attempt and set only
                // from the failure branch of the login callback.
                var loginError by remember { mutableStateOf<String?>(null) }

                when (screen) {
                    // Login Screen
                    Screen.Login -> {
                        // performLogin's callback runs in lifecycleScope, whose dispatcher is the
                        // main thread, so these Compose state writes happen on the main thread.
                        LoginScreen(
                            onLoginClick = { username, password ->
                                // show loading and clear previous error
                                loginError = null
                                isLoading = true
                                performLogin(username, password) { success, nameOrMessage, userId ->
                                    // stop loading
                                    isLoading = false
                                    // success is true only for a 2xx reply whose body status is
                                    // "success"; nameOrMessage is then the user's name and may be
                                    // null if the body has none.
                                    if (success) {
                                        // SUCCESS: Save User Data
                                        UserSession.username = username
                                        UserSession.name = nameOrMessage
                                        UserSession.userId = userId  // <-- Save ID specifically

                                        screen = Screen.Success
                                    } else {
                                        // On failure performLogin passes the body's message,
                                        // "Invalid credentials", or a "Network error: …" text, and
                                        // that text is shown under the form.
                                        loginError = nameOrMessage ?: "Username and password is incorrect"
                                    }
                                }
                            },
                            onExitClick = { finish() }, // Exit App
                            isLoading = isLoading,
                            errorMessage = loginError
                        )
                    }
                    // Main Dashboard
                    Screen.Success -> {
                        // onNavigate lets the dashboard set any Screen value; each feature screen
                        // below only knows how to return here.
                        SuccessScreen(
                            onLogout = {
                                // CLEAR SESSION
                                UserSession.clear()
                                screen = Screen.Login
                            },
                            onNavigate = { screen = it }
                        )
                    }
                    Screen.Registration -> {
                        RegistrationScreen(
                            onBackClick = { screen = Screen.Success }
                        )
                    }
                    Screen.StudentInfo -> {
                        StudentInfoScreen(
                            onBackClick = { screen = Screen.Success }
                        )
                    }
                    Screen.Attendance -> {
                        AttendanceScreen(
                            onBackToHome = { screen = Screen.Success }
                        )
                    }
                    Screen.Assessment -> {
                        AssessmentScreen(
                            onBackClick = { screen = Screen.Success }
                        )
                    }
                    Screen.Conduct -> {
                        ConductScreen(
                            onBackClick = { screen = Screen.Success }
                        )
                    }
                }
            }
        }
    }

    // --- API Logic ---
    private fun performLogin(username: String, password: String, onResult: (Boolean, String?, String?) -> Unit) {
        lifecycleScope.launch {
            try {
                val response = apiService.login(LoginRequest(username, password))
                // A 2xx reply with status "error" and a 401 reply both take the else branch; for
                // the 401, body() is null, so the message falls back to "Invalid credentials".
                if (response.isSuccessful && response.body()?.status == "success") {
                    // Success: return Name and User IC
                    onResult(true, response.body()?.name, response.body()?.userId)
                } else {
                    val errorMsg = response.body()?.message ?: "Invalid credentials"
                    onResult(false, errorMsg, null)
                }
            } catch (e: Exception) {
                // Any exception here, including a JSON parse failure, is reported as a network
                // error; a null localizedMessage shows as "Network error: null".
                onResult(false, "Network error: ${e.localizedMessage}", null)
            }
        }
    }

    // Register new student
    fun performRegistration(context: Context, request: RegistrationRequest, onResult: (Boolean, String?) -> Unit) {
        lifecycleScope.launch {
            try {
                val response = apiService.registerStudent(request)

                // Two levels of failure: a 2xx reply whose status is not "success" uses the body's
                // message, while a non-2xx reply has no body() and is read from errorBody instead.
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body?.status == "success") {
                        onResult(true, body.message)
                    } else {
                        onResult(false, body?.message ?: "Registration failed")
                    }
                } else {
                    // error response: read the message from the error body
                    val errorString = response.errorBody()?.string()
                    // The default stays when the error body is missing or not JSON, because
                    // JSONObject("") or HTML text throws and the empty catch keeps it;
                    // {"message":"IC exists"} gives "IC exists".
                    var msg = "Registration failed"
                    try {
                        val json = JSONObject(errorString ?: "")
                        msg = json.optString("message", "Registration failed")
                    } catch (e: Exception) { }

                    onResult(false, msg)
                }
            } catch (e: Exception) {
                onResult(false, "Network error: ${e.localizedMessage}")
            }
        }
    }

    // search student
    fun searchStudent(query: String, onResult: (List<Student>?, String?) -> Unit) {
        lifecycleScope.launch {
            try {
                val response = apiService.searchStudent(query)
                // On 2xx the parsed body is passed straight through and can be null if the reply
                // had no content.
                if (response.isSuccessful) {
                    // SUCCESS: returns list of students
                    onResult(response.body(), null)
                } else {
                    val code = response.code()
                    // A 404 is taken as "no match" and reported as an empty list with no error, so
                    // the caller can tell it apart from a failure (null list).
                    if (code == 404) {
                        // 404 (no student found) skip error
                        onResult(emptyList(), null)
                    } else {
                        // different error if needed
                        val errorBody = response.errorBody()?.string()
                        // The raw error body text, not a parsed message, is handed back as the
                        // error.
                        onResult(null, errorBody ?: "Search failed.")
                    }
                }
            } catch (e: Exception) {
                onResult(null, "Network error: ${e.localizedMessage}")
            }
        }
    }

    // get all CCD courses
    fun getCourses(onResult: (List<Course>?, String?) -> Unit) {
        lifecycleScope.launch {
            try {
                val response = apiService.getCourses()
                if (response.isSuccessful && response.body()?.status == "success") {
                    onResult(response.body()?.courses, null)
                } else {
                    // For a 2xx reply whose status is not "success", errorBody() is null, so the
                    // fixed text is used; the raw body appears only for non-2xx replies.
                    val errorBody = response.errorBody()?.string()
                    onResult(null, errorBody ?: "Failed to get courses.")
                }
            } catch (e: Exception) {
                onResult(null, "Network error: ${e.localizedMessage}")
            }
        }
    }

    // open PDF function
    fun openPdf(base64Pdf: String) {
        // Runs synchronously on the caller's thread: the decode and file write happen before the
        // viewer is started.
        try {
            // decode Base64 back to bytes
            val pdfBytes = android.util.Base64.decode(base64Pdf, android.util.Base64.DEFAULT)

            // save to cache directory (temporary file)
            val file = java.io.File(cacheDir, "temp.pdf")
            // The file name is fixed, so each call overwrites the previous PDF in the cache
            // directory.
            file.writeBytes(pdfBytes)

            // create URI
            val uri = androidx.core.content.FileProvider.getUriForFile(
                this, "${packageName}.provider", file
            )

            // open with external viewer
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                // The authority must match a FileProvider declared for "<packageName>.provider"
                // whose paths cover cacheDir, otherwise getUriForFile throws and the toast below
                // is shown.
                setDataAndType(uri, "application/pdf")
                // Without this grant the receiving viewer could not read the content URI.
                addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // Invalid Base64 (IllegalArgumentException), write errors, and no installed PDF viewer
            // (ActivityNotFoundException) all end in the same toast.
            startActivity(intent)
        } catch (e: Exception) {
            android.widget.Toast.makeText(this, "Could not open PDF viewer.", android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    fun getTeacherCourses(onResult: (List<TeacherCourse>?, String?) -> Unit) {
        // Read at call time from the session filled at login and cleared on logout.
        val icNo = UserSession.userId

        if (icNo.isNullOrBlank()) {
            // This path calls onResult synchronously, before returning, with no network request.
            onResult(null, "User IC not found. Please login again.")
            return
        }
        lifecycleScope.launch {
            try {
                val response = apiService.getTeacherCourses(icNo)
                if (response.isSuccessful && response.body()?.status == "success") {
                    onResult(response.body()?.courses, null)
                } else {
                    // As in getCourses, a 2xx reply without status "success" has no errorBody, so
                    // it reports the fixed text.
                    onResult(null, response.errorBody()?.string() ?: "Failed to load courses")
                }
            } catch (e: Exception) {
                onResult(null, "Network error: ${e.localizedMessage}")
            }
        }
    }

    fun getStudentsByClass(classId: String, eventId: String, onResult: (List<Student>?, String?) -> Unit) {
        lifecycleScope.launch {
            try {
                // Both IDs go to the server; the list returned depends on the class and the chosen
                // event together.
                val response = apiService.getStudentsByClass(classId, eventId)

                if (response.isSuccessful && response.body()?.status == "success") {
                    onResult(response.body()?.students, null)
                } else {
                    onResult(null, response.errorBody()?.string() ?: "Failed to load students")
                }
            } catch (e: Exception) {
                onResult(null, "Network error: ${e.localizedMessage}")
            }
        }
    }

    // get class date
    fun getClassDates(onResult: (List<ClassDate>?, String?) -> Unit) {
        lifecycleScope.launch {
            try {
                val response = apiService.getClassDates()
                if (response.isSuccessful && response.body()?.status == "success") {
                    onResult(response.body()?.dates, null)
                } else {
                    // Same pattern as getCourses: status must be "success" for the dates to be
                    // passed on.
                    val err = response.errorBody()?.string() ?: "Failed to get date."
                    onResult(null, err)
                }
            } catch (e: Exception) {
                onResult(null, "Network error: ${e.localizedMessage}")
            }
        }
    }

    fun saveAttendance(
        eventId: String,
        classId: String,
        attendanceList: List<Map<String, Any>>,
        onResult: (Boolean, String?) -> Unit
    ) {
        lifecycleScope.launch {
            try {
                // extract data
                val dataList = attendanceList.map { map ->
                    AttendanceItem(
                        ic_no = map["ic_no"] as String,
                        status = map["status"] as Int
                    )
                }

                val request = SaveAttendanceRequest(
                    event_id = eventId,
                    class_id = classId,
                    attendance_list = dataList
                )

                val response = apiService.saveAttendance(request)

                if (response.isSuccessful) {
                    val body = response.body()
                    if (body?.status == "success") {
                        onResult(true, body.message)
                    } else {
                        onResult(false, body?.message ?: "Failed to save attendance")
                    }
                } else {
                    // parse error string if code != 200
                    val errorBody = response.errorBody()?.string()
                    // The error text is chosen in three ways: a JSON error body with "message"
                    // gives that text, JSON without it gives "Server error occurred", and a null
                    // or non-JSON body gives, say, "Failed to save attendance (Error 500)".
                    val msg = try {
                        val json = JSONObject(errorBody ?: "")
                        json.optString("message", "Server error occurred")
                    } catch (e: Exception) {
                        "Failed to save attendance (Error ${response.code()})"
                    }
                    onResult(false, msg)
                }
            } catch (e: Exception) {
                // Only this method prints the stack trace before reporting, so cast failures from
                // the mapping above show up in the log.
                e.printStackTrace()
                onResult(false, "Network error: ${e.localizedMessage}")
            }
        }
    }

    fun saveAssessment(
        icNo: String,
        classId: String,
        q1: String,
        q2: String,
        q3: String,
        q4: String,
        onResult: (Boolean, String?) -> Unit
    ) {
        lifecycleScope.launch {
            try {
                // Answers q1 to q4 are sent as the given strings, with no checks here.
                val request = SaveAssessmentRequest(
                    ic_no = icNo,
                    class_id = classId,
                    q1 = q1,
                    q2 = q2,
                    q3 = q3,
                    q4 = q4
                )

                val response = apiService.saveAssessment(request)

                if (response.isSuccessful) {
                    val body = response.body()
                    if (body?.status == "success") {
                        onResult(true, body.message)
                    } else {
                        onResult(false, body?.message ?: "Failed to save assessment")
                    }
                } else {
                    val errBody = response.errorBody()?.string()
                    // Error text for a non-2xx reply works as in saveAttendance: the body's
                    // message, "Server error" if the JSON has none, or "Error <code>" when the
                    // body is absent or not JSON.
                    val msg = try { JSONObject(errBody ?: "").optString("message", "Server error") } catch (e: Exception) { "Error ${response.code()}" }
                    onResult(false, msg)
                }
            } catch (e: Exception) {
                onResult(false, "Network error: ${e.localizedMessage}")
            }
        }
    }

    fun saveMisconduct(
        studentIc: String,
        classId: String,
        description: String,
        pointsDeducted: Int,
        teacherIc: String,
        onResult: (Boolean, String?) -> Unit
    ) {
        lifecycleScope.launch {
            try {
                // The teacher IC comes from the caller rather than UserSession, and pointsDeducted
                // is sent under the field name points.
                val request = SaveMisconductRequest(
                    student_ic = studentIc,
                    class_id = classId,
                    description = description,
                    points = pointsDeducted,
                    teacher_ic = teacherIc
                )

                val response = apiService.saveMisconduct(request)

                if (response.isSuccessful) {
                    val body = response.body()
                    if (body?.status == "success") {
                        onResult(true, body.message)
                    } else {
                        onResult(false, body?.message ?: "Failed to save record")
                    }
                } else {
                    val errBody = response.errorBody()?.string()
                    // Same error-text rule as saveAssessment, with the status code used when the
                    // error body cannot be parsed as JSON.
                    val msg = try { JSONObject(errBody ?: "").optString("message", "Server error") } catch (e: Exception) { "Error ${response.code()}" }
                    onResult(false, msg)
                }
            } catch (e: Exception) {
                onResult(false, "Network error: ${e.localizedMessage}")
            }
        }
    }
}
