/*
 * Pairs a student's IC number with an integer attendance status.
 */
package com.pritera.shcccd

data class AttendanceItem(val ic_no: String, val status: Int)
