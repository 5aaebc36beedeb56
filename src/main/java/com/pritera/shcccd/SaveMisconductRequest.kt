/*
 * Describes one misconduct entry for a student in a class, with integer points and the teacher's
 * IC.
 */
package com.pritera.shcccd

data class SaveMisconductRequest(
    val student_ic: String,
    val class_id: String,
    val description: String,
    val points: Int,
    val teacher_ic: String
)
