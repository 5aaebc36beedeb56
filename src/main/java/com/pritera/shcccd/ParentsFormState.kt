/*
 * Groups the father's and mother's form entries and their error flags as Compose MutableState
 * holders, so composables that read a field recompose when it is written.
 */
package com.pritera.shcccd

import androidx.compose.runtime.MutableState

/**
 * Every property is a mutable holder, so copy() shares the same holders rather than snapshotting
 * values, and a write through a copy changes the original too. Only the IC and phone fields have
 * Boolean error flags; names and religions have none.
 */
data class ParentsFormState(
    // Values
    val fatherName: MutableState<String>,
    val fatherNameChi: MutableState<String>,
    val fatherIc: MutableState<String>,
    val fatherPhone: MutableState<String>,

    val fatherReligion: MutableState<String>,

    val motherName: MutableState<String>,
    val motherNameChi: MutableState<String>,
    val motherIc: MutableState<String>,
    val motherPhone: MutableState<String>,

    val motherReligion: MutableState<String>,

    val fatherIcError: MutableState<Boolean>,
    val fatherPhoneError: MutableState<Boolean>,

    val motherIcError: MutableState<Boolean>,
    val motherPhoneError: MutableState<Boolean>,

    // Format Errors
    val fatherIcFormatError: MutableState<Boolean>,
    val motherIcFormatError: MutableState<Boolean>,

    // Date Errors
    val fatherIcDateError: MutableState<Boolean>,
    val motherIcDateError: MutableState<Boolean>,

    val fatherPhoneFormatError: MutableState<Boolean>,
    val motherPhoneFormatError: MutableState<Boolean>
)
