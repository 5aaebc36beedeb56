/*
 * Renders one conduct row of a lazy student list. It picks the student by index and wires that
 * student's card callback to two shared states.
 */
package com.pritera.shcccd.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pritera.shcccd.Student

private class ConductItemContent(
    private val items: List<Student>,
    private val selectedStudentForConduct: MutableState<Student?>,
    private val showBottomSheet: MutableState<Boolean>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val student = items[index]
        ConductStudentCard(
            student = student,
            onConductSubmitted = {
                selectedStudentForConduct.value = student
                showBottomSheet.value = true
            }
        )
    }
}
