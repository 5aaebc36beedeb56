package com.pritera.shcccd.ui

import android.widget.Toast
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pritera.shcccd.*

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConductScreen(onBackClick: () -> Unit) {
    val context = LocalContext.current
    val activity = context as? MainActivity
    val course = remember { mutableStateOf<TeacherCourse?>(null) }
    var reload by remember { mutableStateOf(0) }
    val selected = remember { mutableStateOf<Student?>(null) }
    val showSheet = remember { mutableStateOf(false) }

    ClassStudentsScreen("学员操行 (Conduct)", onBackClick, course, reload) { students ->
        items(students, contentType = ConductNullContentType) { student ->
            ConductStudentCard(student = student, onConductSubmitted = {
                selected.value = student
                showSheet.value = true
            })
        }
    }

    val s = selected.value
    if (showSheet.value && s != null) {
        ModalBottomSheet({ showSheet.value = false }, sheetState = rememberModalBottomSheetState(true)) {
            var description by remember { mutableStateOf("") }
            var points by remember { mutableStateOf("") }
            Column(Modifier.padding(24.dp)) {
                Text(s.name_chi?.ifEmpty { null } ?: s.name_en, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text("Description") })
                OutlinedTextField(points, { points = it }, Modifier.fillMaxWidth(), label = { Text("Points") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                Button({
                    activity?.saveMisconduct(s.ic_no, course.value?.class_id ?: "", description, points.toIntOrNull() ?: 0, UserSession.userId ?: "") { ok, msg ->
                        Toast.makeText(context, if (ok) "Saved Successfully!" else "Error: $msg", Toast.LENGTH_SHORT).show()
                        if (ok) { showSheet.value = false; reload++ }
                    }
                }, Modifier.fillMaxWidth().padding(top = 16.dp)) { Text("Save") }
            }
        }
    }
}

@Composable
fun ConductStudentCard(student: Student, onConductSubmitted: () -> Unit) = with(student) {
    StudentRow(this, "Deductions " + quarters(listOf(q1_deductions, q2_deductions, q3_deductions, q4_deductions)), "Record", onConductSubmitted)
}
