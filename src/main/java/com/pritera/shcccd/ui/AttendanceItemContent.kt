/*
 * Renders one attendance row. The indexed student's card shows a checkbox that is read from, and
 * written back to, a map keyed by ic_no and shared by all rows.
 */
package com.pritera.shcccd.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pritera.shcccd.Student

private class AttendanceItemContent(
    private val items: List<Student>,
    private val attendanceMap: MutableState<Map<String, Boolean>>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val student = items[index]
        // A student with no entry in the map shows unchecked.
        val isChecked = attendanceMap.value[student.ic_no] ?: false
        AttendanceStudentCard(
            student = student,
            checked = isChecked,
            onToggle = { checked ->
                val newMap = attendanceMap.value.toMutableMap()
                newMap[student.ic_no] = checked
                attendanceMap.value = newMap
            }
        )
    }
}
