/*
 * Builds the assessment screen and the class-and-students list it shares with the conduct screen.
 * ClassStudentsScreen loads the teacher's classes, then the chosen class's students, and draws
 * each student with a card supplied by the caller. Tapping a card's button stores that student and
 * opens a bottom sheet whose body the caller also supplies. That body gets the student, the class
 * id and a done callback, and done(true, …) closes the sheet and bumps a counter that reloads the
 * list. StudentRow, quarters and StudentPhoto draw the cards: a photo, the names and a summary
 * line per quarter.
 */
package com.pritera.shcccd.ui

import android.graphics.BitmapFactory
import android.util.Base64
import android.widget.Toast
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.*
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.*
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pritera.shcccd.*
import com.pritera.shcccd.R

/**
 * The sheet body edits the four quarter marks as text, and a null mark starts as an empty field.
 * The marks list is keyed on the student, so a sheet opened for another student starts from that
 * student's stored marks. Save hands done straight to saveAssessment, so the toast, the closing of
 * the sheet and the reload all come from ClassStudentsScreen.
 */
@Composable
fun AssessmentScreen(onBackClick: () -> Unit) {
    val activity = LocalContext.current as? MainActivity
    ClassStudentsScreen(
        "学员评估 (Assessment)", onBackClick, AssessmentNullContentType,
        { student, submit -> AssessmentStudentCard(student = student, onAssessmentSubmitted = submit) }
    ) { student, classId, done ->
        val marks = remember(student) { mutableStateListOf(student.q1_marks ?: "", student.q2_marks ?: "", student.q3_marks ?: "", student.q4_marks ?: "") }
        marks.indices.forEach { i ->
            OutlinedTextField(marks[i], { marks[i] = it }, Modifier.fillMaxWidth(), label = { Text("Q${i + 1}") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        }
        // Nothing happens when the context is not a MainActivity. The marks go unchecked: the
        // number keyboard is only a hint, so "" or "12a" is sent as typed.
        Button({ activity?.saveAssessment(student.ic_no, classId, marks[0], marks[1], marks[2], marks[3], done) }, Modifier.fillMaxWidth().padding(top = 16.dp)) {
            Text("Save")
        }
    }
}

// Shared by Assessment and Conduct: header, class picker, the class's students as cards, and the bottom
// sheet that a card's button opens. done(ok, msg) toasts the save's result; a success closes the sheet and
// reloads the students.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ClassStudentsScreen(
    title: String,
    onBackClick: () -> Unit,
    contentType: (Student) -> Any?,
    card: @Composable (Student, () -> Unit) -> Unit,
    sheet: @Composable (Student, String, (Boolean, String?) -> Unit) -> Unit
) {
    val context = LocalContext.current
    val activity = context as? MainActivity
    // Held as a State object and read through .value inside the students callback, so a late
    // answer is compared against the class selected now, not the one at request time.
    val course = remember { mutableStateOf<TeacherCourse?>(null) }
    // Bumped only after a successful save. As a key of the students effect it refetches the same
    // class.
    var reload by remember { mutableStateOf(0) }
    // Stays set after the sheet closes. The sheet appears only while showSheet is true and a
    // student is selected.
    var selected by remember { mutableStateOf<Student?>(null) }
    var showSheet by remember { mutableStateOf(false) }
    var courses by remember { mutableStateOf<List<TeacherCourse>>(emptyList()) }
    var students by remember { mutableStateOf<List<Student>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    var expanded by remember { mutableStateOf(false) }

    // Runs once per entry. With exactly one class it is picked automatically, and that also starts
    // the students effect. A null result leaves the list empty and the field showing "Select
    // Class".
    LaunchedEffect(Unit) {
        isLoading = true
        activity?.getTeacherCourses { res, _ ->
            isLoading = false
            if (res != null) {
                courses = res
                if (res.size == 1) course.value = res[0]
            }
        }
    }
    // Reruns when the class changes or reload is bumped. With no class chosen yet it returns
    // before the spinner is shown.
    LaunchedEffect(course.value, reload) {
        val classId = course.value?.class_id ?: return@LaunchedEffect
        isLoading = true
        // no date here, hence no event id
        activity?.getStudentsByClass(classId, "") { res, _ ->
            if (course.value?.class_id != classId) return@getStudentsByClass // a late answer for another class
            // For a discarded answer the early return leaves isLoading set, and the answer for the
            // current class clears it.
            isLoading = false
            // A failed fetch keeps the list already shown.
            if (res != null) students = res
        }
    }

    Box(Modifier.fillMaxSize().background(Color(0xFFF5F5F5))) {
        Row(
            Modifier.fillMaxWidth().fillMaxHeight(0.4f)
                .background(Brush.verticalGradient(listOf(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.primaryContainer)))
                .padding(horizontal = 24.dp, vertical = 32.dp),
            verticalAlignment = Alignment.Top
        ) {
            IconButton(onClick = onBackClick, colors = IconButtonDefaults.iconButtonColors(containerColor = Color.White.copy(alpha = 0.2f))) {
                Icon(Icons.Default.ArrowBack, null, tint = Color.White)
            }
            Spacer(Modifier.width(12.dp))
            Text(title, Modifier.padding(top = 6.dp), Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        }
        // Starts 120dp down, so its rounded top overlaps the gradient header, which takes 40% of
        // the height.
        Surface(
            Modifier.fillMaxSize().padding(top = 120.dp),
            shape = RoundedCornerShape(topStart = 40.dp, topEnd = 40.dp),
            color = Color(0xFFF5F5F5)
        ) {
            Column(Modifier.padding(24.dp)) {
                // With a single class the field is disabled and has no arrow or menu, since the
                // first effect has already chosen that class.
                val single = courses.size == 1
                ExposedDropdownMenuBox(expanded, { if (!single) expanded = !expanded }) {
                    OutlinedTextField(
                        course.value?.class_name ?: "Select Class", {},
                        Modifier.fillMaxWidth().menuAnchor(),
                        enabled = !single,
                        readOnly = true,
                        label = { Text("Class") },
                        trailingIcon = { if (!single) ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
                        shape = RoundedCornerShape(16.dp)
                    )
                    if (!single) ExposedDropdownMenu(expanded, { expanded = false }) {
                        courses.forEach {
                            // Choosing a different class clears the old students at once, so they
                            // never appear under the new class name. Choosing the same class keeps
                            // the list and, since the effect's key is unchanged, fetches nothing.
                            DropdownMenuItem(text = { Text(it.class_name) }, onClick = { if (it != course.value) students = emptyList(); course.value = it; expanded = false })
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    if (isLoading) CircularProgressIndicator(Modifier.align(Alignment.Center))
                    else LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The caller's contentType lets the lazy list reuse item layouts per type.
                        items(students, contentType = contentType) { student ->
                            card(student) {
                                selected = student
                                showSheet = true
                            }
                        }
                    }
                }
            }
        }
    }

    // Copied to a local val because a delegated var cannot be smart-cast to non-null inside the
    // sheet.
    val student = selected
    if (showSheet && student != null) {
        ModalBottomSheet({ showSheet = false }, sheetState = rememberModalBottomSheetState(true)) {
            Column(Modifier.padding(24.dp)) {
                // Uses the Chinese name when it is non-null and non-empty, and the English name
                // otherwise.
                Text(student.name_chi?.ifEmpty { null } ?: student.name_en, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // Passes "" as the class id when no class is selected.
                sheet(student, course.value?.class_id ?: "") { ok, msg ->
                    Toast.makeText(context, if (ok) "Saved Successfully!" else "Error: $msg", Toast.LENGTH_SHORT).show()
                    // On failure the sheet stays open with the typed values, so the save can be
                    // retried.
                    if (ok) {
                        showSheet = false
                        reload++
                    }
                }
            }
        }
    }
}

/**
 * Labels each quarter, using "-" for null or empty. For example ["80", null, "", 5] gives "Q1 80 ·
 * Q2 - · Q3 - · Q4 5".
 */
internal fun quarters(values: List<Any?>) = values.mapIndexed { i, value -> "Q${i + 1} ${value?.toString()?.ifEmpty { null } ?: "-"}" }.joinToString(" · ")

// One row of the assessment/conduct lists: photo, names, a summary line and an action button
@Composable
internal fun StudentRow(student: Student, info: String, action: String, onClick: () -> Unit) {
    ElevatedCard(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = CardDefaults.elevatedCardColors(containerColor = Color.White)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            StudentPhoto(student)
            Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                // The Chinese line is skipped when that name is null or empty, so an English-only
                // student shows one name line.
                if (!student.name_chi.isNullOrEmpty()) Text(student.name_chi, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(student.name_en, color = Color.Gray, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(info, style = MaterialTheme.typography.bodySmall)
            }
            Button(onClick) { Text(action) }
        }
    }
}

/**
 * Shows a line such as "Q1 80 · Q2 - · Q3 - · Q4 -". "Assess" runs the click handler that
 * ClassStudentsScreen passes in, which opens the sheet.
 */
@Composable
fun AssessmentStudentCard(student: Student, onAssessmentSubmitted: () -> Unit) = with(student) {
    StudentRow(this, quarters(listOf(q1_marks, q2_marks, q3_marks, q4_marks)), "Assess", onAssessmentSubmitted)
}

// Base64 photo, or the gender placeholder when missing or undecodable
@Composable
internal fun StudentPhoto(student: Student, size: Dp = 50.dp) {
    // Keyed on the photo string, so decoding reruns only when the photo changes.
    val bitmap = remember(student.student_photo) {
        try {
            student.student_photo?.takeIf { it.isNotEmpty() }?.let {
                // Removes newlines and spaces first, because NO_WRAP decoding rejects characters
                // outside Base64. Bad input throws and ends in the catch, which returns null.
                val bytes = Base64.decode(it.replace("\n", "").replace(" ", ""), Base64.NO_WRAP)
                // Returns null for bytes that are not an image, and the placeholder is then used.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        } catch (e: Exception) {
            null
        }
    }
    Image(
        bitmap?.let { BitmapPainter(it.asImageBitmap()) }
            ?: painterResource(if (student.gender?.uppercase() == "F") R.drawable.ic_placeholder_female else R.drawable.ic_placeholder_male),
        null,
        Modifier.size(size).clip(CircleShape).border(1.dp, Color.LightGray, CircleShape),
        contentScale = ContentScale.Crop
    )
}
