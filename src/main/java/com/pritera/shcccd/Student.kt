/*
 * Describes one student record read from JSON with Gson: the @SerializedName annotations map JSON
 * keys such as father_name_en onto shorter property names, while unannotated properties use their
 * own names as keys. Being a data class, it gets equals, hashCode, toString and copy over all
 * these constructor properties.
 */
package com.pritera.shcccd

import com.google.gson.annotations.SerializedName

/**
 * Quarter marks are nullable strings, while the matching deductions are integers defaulting to 0.
 * Each is_ flag is an Int paired with a date string and a nullable certificate string. History
 * holds MisconductLog entries and is empty when a Kotlin caller omits it.
 */
data class Student(
    // Basic Info
    val student_photo: String?,
    val ic_no: String,
    val name_en: String,
    val name_chi: String?,
    val dob: String,
    val gender: String,
    val status: Int?,

    val q1_marks: String? = null,
    val q2_marks: String? = null,
    val q3_marks: String? = null,
    val q4_marks: String? = null,

    // Deductions
    @SerializedName("q1_deductions") val q1_deductions: Int = 0,
    @SerializedName("q2_deductions") val q2_deductions: Int = 0,
    @SerializedName("q3_deductions") val q3_deductions: Int = 0,
    @SerializedName("q4_deductions") val q4_deductions: Int = 0,

    // Basic Info (Cont.)
    val address: String,
    val hp_no: String,
    val curr_class: String,

    // Status Flags & Certificates
    val is_bt: Int,
    val bt_date: String,
    val is_cf: Int,
    val cf_date: String,
    val is_fc: Int,
    val fc_date: String,
    val bt_cert: String?,
    val fc_cert: String?,
    val cf_cert: String?,

    // Parental Information
    @SerializedName("father_name_en") val father_name: String?,
    val father_name_chi: String?,
    @SerializedName("father_ic_no") val father_ic: String?,
    @SerializedName("father_hp_no") val father_phone: String?,
    val father_religion: String?,

    @SerializedName("mother_name_en") val mother_name: String?,
    val mother_name_chi: String?,
    @SerializedName("mother_ic_no") val mother_ic: String?,
    @SerializedName("mother_hp_no") val mother_phone: String?,
    val mother_religion: String?,

    // Guardian Info
    @SerializedName("guardian_name_en") val guardian_name: String?,
    val guardian_name_chi: String?,
    @SerializedName("guardian_hp_no") val guardian_phone: String?,
    val guardian_religion: String?,
    @SerializedName("guardian_relationship") val relationship: String?,

    // History List
    val history: List<MisconductLog> = emptyList()
)
