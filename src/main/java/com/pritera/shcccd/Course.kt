/*
 * Describes a course by numeric id, two descriptions and subject.
 */
package com.pritera.shcccd

data class Course(
    val course_id: Int,
    val desc1: String,
    val desc2: String,
    val subject: String
)
