package com.pritera.shcccd

/**
 * One entry of Student.history: a misconduct record as saveMisconduct stores it, with its date.
 */
data class MisconductLog(
    val date: String,
    val description: String,
    val points: Int,
    val teacher_ic: String?
)
