/*
 * Lets a teacher search students and read one student's full record. The search icon sends the
 * trimmed query to MainActivity.searchStudent, whose callback writes `results` and `message`.
 * Tapping a result card sets `selected`, and a non-null `selected` swaps the search UI for
 * Details. The header arrow and the system back button both clear `selected` first, so only a
 * second back leaves through onBackClick. Details prints every field through Info, which shows "-"
 * for null or empty values, and its certificate buttons pass the stored string to
 * MainActivity.openPdf.
 */
package com.pritera.shcccd.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pritera.shcccd.MainActivity
import com.pritera.shcccd.MisconductLog
import com.pritera.shcccd.Student

@Composable
fun StudentInfoScreen(onBackClick: () -> Unit) {
    // Null when the hosting context is not MainActivity; every later use goes through `?.`, so
    // search and certificate taps then do nothing.
    val activity = LocalContext.current as? MainActivity
    var query by remember { mutableStateOf("") }
    // null before the first search or after a failed one (then message says why)
    var results by remember { mutableStateOf<List<Student>?>(null) }
    // Error text from the last search; it is displayed only while `results` is null.
    var message by remember { mutableStateOf<String?>(null) }
    // The student whose details are open; null means the search list is showing.
    var selected by remember { mutableStateOf<Student?>(null) }
    // Enabled only while details are open, so system back first returns to the list; with nothing
    // selected, back passes on to outer handlers.
    BackHandler(selected != null) { selected = null }

    // A 200dp gradient header sits under a sheet that starts 110dp down, so the rounded sheet
    // covers the header's lower 90dp.
    Box(Modifier.fillMaxSize().background(Color(0xFFF5F5F5))) {
        Row(
            Modifier.fillMaxWidth().height(200.dp)
                .background(Brush.verticalGradient(listOf(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.primaryContainer)))
                .padding(horizontal = 24.dp, vertical = 32.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Does the same two-step back as BackHandler: the first tap closes details, and the
            // second calls onBackClick.
            IconButton(
                onClick = { if (selected != null) selected = null else onBackClick() },
                colors = IconButtonDefaults.iconButtonColors(containerColor = Color.White.copy(alpha = 0.2f))
            ) {
                Icon(Icons.Default.ArrowBack, null, tint = Color.White)
            }
            Spacer(Modifier.width(12.dp))
            Text("学员资料 (Student Info)", Modifier.padding(top = 6.dp), Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        }

        Surface(
            Modifier.fillMaxSize().padding(top = 110.dp),
            shape = RoundedCornerShape(topStart = 40.dp, topEnd = 40.dp),
            color = Color(0xFFF5F5F5)
        ) {
            Column(Modifier.padding(24.dp)) {
                // Copied into a local val because a delegated `var` cannot be smart-cast to
                // non-null.
                val chosen = selected
                // query and results are remembered above this branch, so closing details returns
                // to the same list.
                if (chosen != null) Details(chosen, activity) else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = query,
                            onValueChange = { query = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("Search") },
                            singleLine = true,
                            shape = RoundedCornerShape(16.dp)
                        )
                        // A blank query sends nothing. Each callback overwrites both states, so a
                        // reply with a null list also clears the earlier results.
                        IconButton(onClick = {
                            if (query.isNotBlank()) activity?.searchStudent(query.trim()) { list, error ->
                                results = list
                                message = error
                            }
                        }) {
                            Icon(Icons.Default.Search, "Search")
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    val list = results
                    // Three cases. Null before any search shows the message, or nothing if there
                    // is none. An empty list shows "No student found". Otherwise the cards are
                    // shown.
                    if (list.isNullOrEmpty()) {
                        Text(if (list == null) message ?: "" else "No student found", color = Color.Gray)
                    } else {
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Each card's click stores that student in `selected`, which opens
                            // Details on the next recomposition.
                            items(list) { student ->
                                ElevatedCard(
                                    Modifier.fillMaxWidth().clickable { selected = student },
                                    shape = RoundedCornerShape(16.dp),
                                    colors = CardDefaults.elevatedCardColors(containerColor = Color.White)
                                ) {
                                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                        StudentPhoto(student)
                                        Column(Modifier.padding(horizontal = 12.dp)) {
                                            // The Chinese name line is skipped when it is null or
                                            // empty, so such cards start with the English name.
                                            if (!student.name_chi.isNullOrEmpty()) Text(student.name_chi, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                                            Text(student.name_en, color = Color.Gray)
                                            Text(student.ic_no, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A scrollable, read-only sheet split into sections. It is only reached when a student is
 * selected.
 */
@Composable
private fun Details(student: Student, activity: MainActivity?) {
    // Shared heading style for every section title below.
    val head: @Composable (String) -> Unit = {
        Text(it, Modifier.padding(top = 16.dp, bottom = 4.dp), MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    }
    // Scrolls because the sections run past the screen height; tests reach "View Certificate" with
    // performScrollTo.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { StudentPhoto(student, 100.dp) }
        head("Student")
        Info("Chinese Name", student.name_chi)
        Info("English Name", student.name_en)
        Info("IC No", student.ic_no)
        Info("Date of Birth", student.dob)
        Info("Gender", student.gender)
        Info("Address", student.address)
        Info("Phone", student.hp_no)
        Info("Current Class", student.curr_class)

        head("Sacraments")
        // Each sacrament is a Triple of (label, received flag, date) paired with its certificate.
        // A flag of exactly 1 shows "Yes"; any other value shows "No".
        listOf(
            Triple("Baptism", student.is_bt, student.bt_date) to student.bt_cert,
            Triple("First Communion", student.is_fc, student.fc_date) to student.fc_cert,
            Triple("Confirmation", student.is_cf, student.cf_date) to student.cf_cert
        ).forEach { (sacrament, cert) ->
            val (name, received, date) = sacrament
            Info(name, if (received == 1) "Yes" else "No")
            // The label is derived from the name, for example "Baptism Date".
            Info("$name Date", date)
            // The button appears only for a non-empty certificate string, which is passed to
            // openPdf unchanged.
            if (!cert.isNullOrEmpty()) TextButton({ activity?.openPdf(cert) }) { Text("View Certificate") }
        }

        head("Father")
        Info("Name", student.father_name)
        Info("Chinese Name", student.father_name_chi)
        Info("IC No", student.father_ic)
        Info("Phone", student.father_phone)
        Info("Religion", student.father_religion)
        head("Mother")
        Info("Name", student.mother_name)
        Info("Chinese Name", student.mother_name_chi)
        Info("IC No", student.mother_ic)
        Info("Phone", student.mother_phone)
        Info("Religion", student.mother_religion)
        head("Guardian")
        Info("Name", student.guardian_name)
        Info("Chinese Name", student.guardian_name_chi)
        Info("Phone", student.guardian_phone)
        Info("Religion", student.guardian_religion)
        Info("Relationship", student.relationship)

        head("Assessment")
        // Index i gives labels Q1 to Q4. For example, marks "70" with deductions 5 prints "Q1: 70
        // (-5)", and null marks print "-".
        listOf(student.q1_marks to student.q1_deductions, student.q2_marks to student.q2_deductions, student.q3_marks to student.q3_deductions, student.q4_marks to student.q4_deductions)
            .forEachIndexed { i, (marks, deductions) -> Text("Q${i + 1}: ${marks ?: "-"} (-$deductions)", Modifier.padding(vertical = 4.dp)) }

        head("Misconduct History")
        // Gson skips Kotlin defaults, so history is null when the server omits it
        val logs: List<MisconductLog>? = student.history
        // Null and an empty list both show "No records".
        if (logs.isNullOrEmpty()) Text("No records", color = Color.Gray)
        else logs.forEach {
            ElevatedCard(Modifier.fillMaxWidth().padding(vertical = 4.dp), colors = CardDefaults.elevatedCardColors(containerColor = Color.White)) {
                Column(Modifier.padding(12.dp)) {
                    // The date is followed by the points with a minus, for example points 5 on
                    // 2025-03-01 gives "2025-03-01  (-5)".
                    Text("${it.date}  (-${it.points})", fontWeight = FontWeight.Bold)
                    Text(it.description)
                    // A missing teacher shows as "By: -".
                    Text("By: ${it.teacher_ic ?: "-"}", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * One label/value row, split 40/60 across the width. A null or empty value prints "-", so every
 * field keeps its row.
 */
@Composable
private fun Info(label: String, value: String?) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, Modifier.weight(0.4f), Color.Gray)
        Text(if (value.isNullOrEmpty()) "-" else value, Modifier.weight(0.6f), fontWeight = FontWeight.Medium)
    }
}
