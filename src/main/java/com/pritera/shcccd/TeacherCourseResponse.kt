/*
 * Pairs a status with a course list that may be null, not just empty.
 */
package com.pritera.shcccd

data class TeacherCourseResponse(
    val status: String,
    val courses: List<TeacherCourse>?
)
