/*
 * Server reply listing courses, with the list declared non-null, unlike dates.
 */
package com.pritera.shcccd

data class GetCoursesResponse(
    val status: String,
    val courses: List<Course>
)
