package com.pritera.shcccd

/**
 * userId is the teacher's IC number, which getTeacherCourses sends as ic_no.
 */
data class LoginResponse(
    val status: String,
    val message: String?,
    val name: String?,
    val userId: String?
)
