/*
 * Builds the conduct screen on ClassStudentsScreen. Each card sums up a student's deductions per
 * quarter, and the sheet records one misconduct entry through saveMisconduct. The done callback
 * passed to saveMisconduct shows the toast, closes the sheet and triggers the reload.
 */
package com.pritera.shcccd.ui

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pritera.shcccd.*

@Composable
fun ConductScreen(onBackClick: () -> Unit) {
    val activity = LocalContext.current as? MainActivity
    ClassStudentsScreen(
        "学员操行 (Conduct)", onBackClick, ConductNullContentType,
        { student, submit -> ConductStudentCard(student = student, onConductSubmitted = submit) }
    ) { student, classId, done ->
        var description by remember { mutableStateOf("") }
        var points by remember { mutableStateOf("") }
        OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text("Description") })
        OutlinedTextField(points, { points = it }, Modifier.fillMaxWidth(), label = { Text("Points") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        Button({
            // Points that are not a whole number, an empty field included, are sent as 0. The
            // teacher id falls back to "" when UserSession has none, and the description is sent
            // as typed, even when blank.
            activity?.saveMisconduct(student.ic_no, classId, description, points.toIntOrNull() ?: 0, UserSession.userId ?: "", done)
        }, Modifier.fillMaxWidth().padding(top = 16.dp)) { Text("Save") }
    }
}

@Composable
fun ConductStudentCard(student: Student, onConductSubmitted: () -> Unit) = with(student) {
    StudentRow(this, "Deductions " + quarters(listOf(q1_deductions, q2_deductions, q3_deductions, q4_deductions)), "Record", onConductSubmitted)
}
