/*
 * Declares the app's HTTP endpoints for Retrofit: each suspend call must run in a coroutine, GET
 * calls send query-string parameters and POST calls send a serialized body object. Results come
 * wrapped in Response, so callers check the status and a possibly null body.
 */
package com.pritera.shcccd

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    // Authentication
    @POST("api/login.php")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    // Student Registration & Search
    @POST("api/register_student.php")
    suspend fun registerStudent(@Body request: RegistrationRequest): Response<RegistrationResponse>

    /**
     * Unlike the other lookups, the body is a bare list with no status field.
     */
    @GET("api/search_student.php")
    suspend fun searchStudent(@Query("query") query: String): Response<List<Student>>

    // Attendance & Course Data
    @GET("api/get_students_by_class.php")
    suspend fun getStudentsByClass(
        @Query("class_id") classId: String,
        @Query("event_id") eventId: String
    ): Response<GetStudentsResponse>

    // Courses for the teacher with the given IC number
    @GET("api/get_course_by_teacher.php")
    suspend fun getTeacherCourses(
        @Query("ic_no") teacherIc: String
    ): Response<TeacherCourseResponse>

    @GET("api/get_courses.php")
    suspend fun getCourses(): Response<GetCoursesResponse>

    /**
     * Takes no filter; the returned dates list is nullable and must be checked.
     */
    @GET("api/get_class_date.php")
    suspend fun getClassDates(): Response<GetClassDateResponse>

    @POST("api/save_attendance.php")
    suspend fun saveAttendance(@Body request: SaveAttendanceRequest): Response<SaveAttendanceResponse>

    // Assessments
    @POST("api/save_assessment.php")
    suspend fun saveAssessment(@Body request: SaveAssessmentRequest): Response<BaseResponse>

    // Misconducts
    @POST("api/save_misconduct.php")
    suspend fun saveMisconduct(@Body request: SaveMisconductRequest): Response<CommonResponse>

}
