/*
 * Carries the reply to saving attendance as a status string and a message, neither nullable.
 */
package com.pritera.shcccd

data class SaveAttendanceResponse(
    val status: String,
    val message: String
)
