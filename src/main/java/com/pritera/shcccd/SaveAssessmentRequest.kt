/*
 * Holds one assessment submission: an IC number, a class ID and four string answers q1 to q4.
 */
package com.pritera.shcccd

data class SaveAssessmentRequest(
    val ic_no: String,
    val class_id: String,
    val q1: String,
    val q2: String,
    val q3: String,
    val q4: String
)
