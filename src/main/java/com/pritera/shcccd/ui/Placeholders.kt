package com.pritera.shcccd.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pritera.shcccd.Student

// TEMPORARY placeholders until the real screens land; delete the ones your files define.
@Composable fun AssessmentScreen(onBackClick: () -> Unit) { Text("Assessment placeholder") }
@Composable fun AssessmentStudentCard(student: Student, onAssessmentSubmitted: () -> Unit) { Text(student.name_en) }
@Composable fun ConductScreen(onBackClick: () -> Unit) { Text("Conduct placeholder") }
@Composable fun ConductStudentCard(student: Student, onConductSubmitted: () -> Unit) { Text(student.name_en) }
