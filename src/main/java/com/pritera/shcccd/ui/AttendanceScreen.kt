/*
 * Shows a teacher's attendance sheet for one class on one date, with all network work going
 * through MainActivity callbacks. A first effect loads the class dates and the teacher's courses.
 * A second effect, restarted whenever the selected course or date changes, loads that class's
 * students and seeds a checked-state map keyed by each student's ic_no. Taps and "Select All"
 * replace that map with an updated copy. Save turns the current student list and map into
 * ic_no/status records. AttendanceStudentCard draws one student row, with a Base64 photo or a
 * gender placeholder.
 */
package com.pritera.shcccd.ui

import android.graphics.BitmapFactory
import android.util.Base64
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pritera.shcccd.ClassDate
import com.pritera.shcccd.MainActivity
import com.pritera.shcccd.R
import com.pritera.shcccd.Student
import com.pritera.shcccd.TeacherCourse

/**
 * All screen state lives in remembered mutableStateOf holders, so it survives recomposition but
 * resets when the screen leaves composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AttendanceScreen(onBackToHome: () -> Unit) {
    val context = LocalContext.current
    // If the context is not a MainActivity, the safe calls below skip every fetch and save, and
    // the screen stays on "No students loaded".
    val activity = context as? MainActivity
    var availableDates by remember { mutableStateOf<List<ClassDate>>(emptyList()) }
    var selectedDateObj by remember { mutableStateOf<ClassDate?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    var courses by remember { mutableStateOf<List<TeacherCourse>>(emptyList()) }
    var selectedCourse by remember { mutableStateOf<TeacherCourse?>(null) }

    var students by remember { mutableStateOf<List<Student>>(emptyList()) }
    // This map is replaced with a fresh copy on each change rather than mutated in place, because
    // mutableStateOf only triggers recomposition when a new reference is assigned.
    var attendanceMap by remember { mutableStateOf(mutableMapOf<String, Boolean>()) }

    var courseExpanded by remember { mutableStateOf(false) }
    var dateExpanded by remember { mutableStateOf(false) }

    val primary = MaterialTheme.colorScheme.primary
    val primaryContainer = MaterialTheme.colorScheme.primaryContainer

    // 1. Fetch class dates and the teacher's courses
    LaunchedEffect(Unit) {
        // The first returned date is preselected; a null or empty result leaves the date unset, so
        // the student effect below never starts a fetch.
        activity?.getClassDates { res, _ ->
            if (!res.isNullOrEmpty()) {
                availableDates = res
                selectedDateObj = res[0]
            }
        }
        // The spinner is tied only to the courses request and is cleared in its callback whatever
        // the result; a null result leaves courses empty.
        isLoading = true
        activity?.getTeacherCourses { res, _ ->
            isLoading = false
            if (res != null) {
                courses = res
                // A single course is selected automatically
                if (courses.size == 1) selectedCourse = courses[0]
            }
        }
    }

    // 2. Fetch Students when Course or Date changes
    LaunchedEffect(selectedCourse, selectedDateObj) {
        if (selectedCourse != null && selectedDateObj != null) {
            // Copying the ids into locals lets the callback compare them with whatever is selected
            // when the answer arrives.
            val classId = selectedCourse?.class_id ?: return@LaunchedEffect
            val eventId = selectedDateObj?.event_id ?: return@LaunchedEffect
            isLoading = true
            // A dropped stale answer leaves isLoading true until the current request answers. For
            // example, if class A is picked and then class B, A's reply is ignored and the spinner
            // stays until B's reply arrives.
            activity?.getStudentsByClass(classId, eventId) { res, _ ->
                // A late answer for a class or date that is no longer selected is dropped.
                if (selectedCourse?.class_id != classId || selectedDateObj?.event_id != eventId) return@getStudentsByClass
                isLoading = false
                if (res != null) {
                    students = res
                    // Only status 1 counts as present: statuses 1, null and 0 become true, false
                    // and false. If two students share an ic_no, the later status wins and both
                    // rows show one checkbox value.
                    attendanceMap = res.associate { it.ic_no to ((it.status ?: 0) == 1)}.toMutableMap()
                } else students = emptyList() // the previous class's or date's list must not be saved under this one
            }
        }
    }

    // The gradient header takes the top 40% of the height, and the rounded sheet below starts at a
    // fixed 220dp offset, so the sheet overlaps the header.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F5F5)),
        contentAlignment = Alignment.TopStart
    ) {

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.4f)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            primary,
                            primaryContainer
                        )
                    )
                )
                .padding(
                    horizontal = 24.dp,
                    vertical = 32.dp
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBackToHome, colors = IconButtonDefaults.iconButtonColors(containerColor = Color.White.copy(alpha = 0.2f))) {
                    Icon(Icons.Default.ArrowBack, null, tint = Color.White)
                }
                Spacer(modifier = Modifier.width(12.dp))
                Text("学员考勤 (Attendance)", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            }

            Spacer(modifier = Modifier.height(20.dp))
            // Picking a date here changes selectedDateObj, which restarts the student effect for
            // the new event_id.
            ExposedDropdownMenuBox(
                expanded = dateExpanded,
                onExpandedChange = { dateExpanded = !dateExpanded }){
                Surface(modifier = Modifier.menuAnchor(), shape = RoundedCornerShape(12.dp), color = Color.White.copy(alpha = 0.15f)) {
                    Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.CalendarToday, null, modifier = Modifier.size(20.dp), tint = Color.White)
                        Text(selectedDateObj?.description?:"Select Date", modifier = Modifier.weight(1f).padding(horizontal = 12.dp), color = Color.White)
                        Icon(Icons.Default.ArrowDropDown, null, tint = Color.White)
                    }
                }
                ExposedDropdownMenu(expanded = dateExpanded,
                    onDismissRequest = { dateExpanded = false }
                    ) {
                    availableDates.forEach { date ->
                        DropdownMenuItem(text = { Text(date.description) },
                            onClick = {
                                selectedDateObj = date
                                dateExpanded = false
                            })
                    }
                }

            }
        }

        Surface(
            modifier = Modifier.fillMaxSize().padding(top = 220.dp),
            shape = RoundedCornerShape(topStart = 40.dp, topEnd = 40.dp),
            color = Color(0xFFF5F5F5)
        ) {
            Column(modifier = Modifier.padding(24.dp)) {
                // With exactly one course, it was auto-selected on load, so the field is disabled
                // and shows no arrow or menu. With zero courses, the menu can open but lists
                // nothing.
                val isSingleCourse = courses.size == 1
                ExposedDropdownMenuBox(
                    expanded = courseExpanded,
                    onExpandedChange = { if (!isSingleCourse) courseExpanded = !courseExpanded }) {
                    OutlinedTextField(
                        value = selectedCourse?.class_name ?: "Select Class",
                        onValueChange = {},
                        modifier = Modifier.fillMaxWidth().menuAnchor(),
                        enabled = !isSingleCourse,
                        readOnly = true,
                        label = { Text("Class") },
                        trailingIcon = {
                            if (!isSingleCourse) ExposedDropdownMenuDefaults.TrailingIcon(expanded = courseExpanded)
                        },
                        shape = RoundedCornerShape(16.dp)
                    )
                    if (!isSingleCourse) {
                        ExposedDropdownMenu(expanded = courseExpanded,
                            onDismissRequest = { courseExpanded = false }) {
                            courses.forEach { course ->
                                DropdownMenuItem(text = { Text(course.class_name) },
                                    onClick = {
                                        selectedCourse = course
                                        courseExpanded = false
                                    })
                            }
                        }
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
                if (students.isNotEmpty()) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text("Students (${students.size})", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        // Marks every current student present on a copy of the map; entries for
                        // other ic_no values are left as they are.
                        TextButton(onClick = {
                            val map = attendanceMap.toMutableMap()
                            students.forEach { map[it.ic_no] = true }
                            attendanceMap = map
                        }) {
                            Text("Select All")
                        }
                    }
                }
                // weight(1f) gives this box the height left between the class field and the Save
                // button. The spinner wins over the empty message, which wins over the list.
                Box(modifier = Modifier.weight(1f)) {
                    if (isLoading) {
                        CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                    } else if (students.isEmpty()) {
                        Text("No students loaded", modifier = Modifier.align(Alignment.Center), color = Color.Gray)
                    } else {
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            items(students) { student ->
                                AttendanceStudentCard(
                                    student = student,
                                    checked = attendanceMap[student.ic_no] == true,
                                    onToggle = { checked ->
                                        attendanceMap = attendanceMap.toMutableMap().apply { put(student.ic_no, checked) }
                                    }
                                )
                            }
                        }
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
                // Each student becomes a record with status 1 if checked and 0 otherwise,
                // including students missing from the map. For example, students X checked and Y
                // unchecked give [{ic_no=X, status=1}, {ic_no=Y, status=0}].
                Button(
                    onClick = {
                        val records = students.map {
                            mapOf("ic_no" to it.ic_no, "status" to if (attendanceMap[it.ic_no] == true) 1 else 0)
                        }
                        activity?.saveAttendance(selectedDateObj!!.event_id, selectedCourse!!.class_id, records) { success, msg ->
                            Toast.makeText(context, if (success) "Saved Successfully!" else "Error: $msg", Toast.LENGTH_SHORT).show()
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    enabled = !isLoading && students.isNotEmpty(),
                    shape = RoundedCornerShape(16.dp)
                ) {
                    Text("Save Attendance")
                }
            }
        }
    }
}

/**
 * Holds no checked state of its own: tapping the card passes the negated value and the checkbox
 * passes its new value, both through onToggle to the caller.
 */
@Composable
fun AttendanceStudentCard(student: Student, checked: Boolean, onToggle: (Boolean) -> Unit) {
    ElevatedCard(modifier = Modifier.fillMaxWidth().clickable { onToggle(!checked) }, shape = RoundedCornerShape(16.dp), colors = CardDefaults.elevatedCardColors(containerColor = Color.White)) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = checked, onCheckedChange = onToggle)
            Column(modifier = Modifier.weight(1f).padding(horizontal = 8.dp)) {
                // The Chinese name line appears only when present; the English name always shows
                // and is cut to one line with an ellipsis.
                if (!student.name_chi.isNullOrEmpty())Text(student.name_chi, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(student.name_en, color = Color.Gray, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
            }
            // Keyed on the photo string, so decoding runs once per distinct string, not on every
            // recomposition. Line breaks and spaces are stripped before the NO_WRAP decode.
            // Malformed Base64 throws and is caught here, while undecodable image bytes make
            // decodeByteArray return null; both cases fall back to the placeholder.
            val bitmapPainter = remember(student.student_photo ) {
                try {
                    if (!student.student_photo.isNullOrEmpty()) {
                        val cleaned = student.student_photo.replace("\n", "").replace(" ", "")
                        val bytes = Base64.decode(cleaned, Base64.NO_WRAP)
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    } else null
                } catch (e: Exception) {
                    null
                }
            }

            // Crop fills the 50dp square before the circular clip, so photos of any aspect ratio
            // show as a filled circle with a light border.
            Image(
                painter =  bitmapPainter?.let {
                    BitmapPainter(it.asImageBitmap())
                } ?: run {
                    // Gender is compared case-insensitively with "F"; any other value, including
                    // null, picks the male placeholder.
                    val placeholderRes = if (student.gender?.uppercase() == "F") R.drawable.ic_placeholder_female
                    else R.drawable.ic_placeholder_male
                    painterResource(id = placeholderRes)
                },
                contentDescription = null,
                modifier = Modifier.size(50.dp)
                    .clip(CircleShape)
                    .border( 1.dp, Color.LightGray, CircleShape),
                contentScale = ContentScale.Crop
            )
        }
    }
}
