package com.pritera.shcccd

// Teacher course data
data class TeacherCourse(
    val class_id: String,
    val course_id: String,
    val class_name: String
)
