package com.pritera.shcccd

// Responses
data class GetStudentsResponse(
    val status: String,
    val students: List<Student>?
)
