/*
 * Bundles one event's attendance for a class as a list of AttendanceItem entries.
 */
package com.pritera.shcccd

data class SaveAttendanceRequest(
    val event_id: String,
    val class_id: String,
    val attendance_list: List<AttendanceItem>
)
