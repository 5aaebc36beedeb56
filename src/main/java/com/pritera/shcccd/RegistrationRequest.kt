/*
 * Holds one student's registration in a single immutable value: identity, contact, sacrament flags
 * with optional dates, optional base64 photo and certificates, an optional course id, and optional
 * parent and guardian details.
 */
package com.pritera.shcccd

/**
 * Every property is a val, so changes go through copy(). Each boolean flag sits beside a nullable
 * date, but nothing here checks that they agree.
 */
data class RegistrationRequest(
    val ic_no: String,
    val name_en: String,
    val name_chi: String?,
    val address: String,
    val hp_no: String,
    val is_baptised: Boolean,
    val baptism_date: String?,
    val is_fc: Boolean,
    val first_communion_date: String?,
    val is_confirmed: Boolean,
    val confirmation_date: String?,
    val student_photo_base64: String?,
    val baptism_cert_base64: String?,
    val first_communion_cert_base64: String?,
    val confirmation_cert_base64: String?,
    val course_id: Int?,
    val father_name: String?,
    val father_name_chi: String?,
    val father_ic: String?,
    val father_phone: String?,
    val father_religion: String?,
    val mother_name: String?,
    val mother_name_chi: String?,
    val mother_ic: String?,
    val mother_phone: String?,
    val mother_religion: String?,
    val guardian_name: String?,
    val guardian_name_chi: String?,
    val guardian_phone: String?,
    val guardian_religion: String?,
    val relationship: String?
)
