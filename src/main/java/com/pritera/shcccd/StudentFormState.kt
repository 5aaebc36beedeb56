/*
 * Holds a student form's inputs and their validation flags, each in a Compose MutableState, so
 * composables that read a value recompose when it is written. Certificate Uris and date strings
 * sit beside their Boolean toggles.
 */
package com.pritera.shcccd

import android.net.Uri
import androidx.compose.runtime.MutableState

/**
 * Each property is a MutableState holder, so copy() hands the same holders to the new instance,
 * and a write through either object changes both. The phone number has separate flags for required
 * and length, and the IC number has one for the number and one for the date.
 */
data class StudentFormState(
    val imageUri: MutableState<Uri?>,
    val tempImageUri: MutableState<Uri?>,
    val nameEnglish: MutableState<String>,
    val nameMandarin: MutableState<String>,
    val icNumber: MutableState<String>,
    val selectedGender: MutableState<String>,
    val address: MutableState<String>,
    val phoneNumber: MutableState<String>,
    val isBaptised: MutableState<Boolean>,
    val baptismCertUri: MutableState<Uri?>,
    val baptismDate: MutableState<String>,
    val isFc: MutableState<Boolean>,
    val fcCertUri: MutableState<Uri?>,
    val fcDate: MutableState<String>,
    val isConfirmed: MutableState<Boolean>,
    val confirmationCertUri: MutableState<Uri?>,
    val confirmationDate: MutableState<String>,
    val courseId: MutableState<Int?>,
    val nameEnglishError: MutableState<Boolean>,
    val icNumberError: MutableState<Boolean>,
    val icDateError: MutableState<Boolean>,
    val addressError: MutableState<Boolean>,
    val phoneNumberRequiredError: MutableState<Boolean>,
    val phoneNumberLengthError: MutableState<Boolean>,
    val baptismDateError: MutableState<Boolean>,
    val fcDateError: MutableState<Boolean>,
    val confirmationDateError: MutableState<Boolean>,
    val courseError: MutableState<Boolean>,
)
