package com.pritera.shcccd

// Requests

data class GetStudentsRequest(
    val class_id: String
)
