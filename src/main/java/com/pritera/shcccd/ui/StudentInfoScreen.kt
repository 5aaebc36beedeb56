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
    val activity = LocalContext.current as? MainActivity
    var query by remember { mutableStateOf("") }
    // null before the first search or after a failed one (then msg says why)
    var results by remember { mutableStateOf<List<Student>?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }
    var selected by remember { mutableStateOf<Student?>(null) }
    BackHandler(selected != null) { selected = null }

    Box(Modifier.fillMaxSize().background(Color(0xFFF5F5F5))) {
        Row(
            Modifier.fillMaxWidth().height(200.dp)
                .background(Brush.verticalGradient(listOf(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.primaryContainer)))
                .padding(horizontal = 24.dp, vertical = 32.dp),
            verticalAlignment = Alignment.Top
        ) {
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
                val s = selected
                if (s != null) Details(s, activity) else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = query,
                            onValueChange = { query = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("Search") },
                            singleLine = true,
                            shape = RoundedCornerShape(16.dp)
                        )
                        IconButton(onClick = {
                            if (query.isNotBlank()) activity?.searchStudent(query.trim()) { list, m ->
                                results = list
                                msg = m
                            }
                        }) {
                            Icon(Icons.Default.Search, "Search")
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    val list = results
                    if (list.isNullOrEmpty()) {
                        Text(if (list == null) msg ?: "" else "No student found", color = Color.Gray)
                    } else {
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            items(list) { st ->
                                ElevatedCard(
                                    Modifier.fillMaxWidth().clickable { selected = st },
                                    shape = RoundedCornerShape(16.dp),
                                    colors = CardDefaults.elevatedCardColors(containerColor = Color.White)
                                ) {
                                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                        StudentPhoto(st)
                                        Column(Modifier.padding(horizontal = 12.dp)) {
                                            if (!st.name_chi.isNullOrEmpty()) Text(st.name_chi, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                                            Text(st.name_en, color = Color.Gray)
                                            Text(st.ic_no, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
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

@Composable
private fun Details(s: Student, activity: MainActivity?) {
    val head: @Composable (String) -> Unit = {
        Text(it, Modifier.padding(top = 16.dp, bottom = 4.dp), MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { StudentPhoto(s, 100.dp) }
        head("Student")
        Info("Chinese Name", s.name_chi)
        Info("English Name", s.name_en)
        Info("IC No", s.ic_no)
        Info("Date of Birth", s.dob)
        Info("Gender", s.gender)
        Info("Address", s.address)
        Info("Phone", s.hp_no)
        Info("Current Class", s.curr_class)

        head("Sacraments")
        listOf(
            Triple("Baptism", s.is_bt, s.bt_date) to s.bt_cert,
            Triple("First Communion", s.is_fc, s.fc_date) to s.fc_cert,
            Triple("Confirmation", s.is_cf, s.cf_date) to s.cf_cert
        ).forEach { (t, cert) ->
            Info(t.first, if (t.second == 1) "Yes" else "No")
            Info("${t.first} Date", t.third)
            if (!cert.isNullOrEmpty()) TextButton({ activity?.openPdf(cert) }) { Text("View Certificate") }
        }

        head("Father")
        Info("Name", s.father_name)
        Info("Chinese Name", s.father_name_chi)
        Info("IC No", s.father_ic)
        Info("Phone", s.father_phone)
        Info("Religion", s.father_religion)
        head("Mother")
        Info("Name", s.mother_name)
        Info("Chinese Name", s.mother_name_chi)
        Info("IC No", s.mother_ic)
        Info("Phone", s.mother_phone)
        Info("Religion", s.mother_religion)
        head("Guardian")
        Info("Name", s.guardian_name)
        Info("Chinese Name", s.guardian_name_chi)
        Info("Phone", s.guardian_phone)
        Info("Religion", s.guardian_religion)
        Info("Relationship", s.relationship)

        head("Assessment")
        listOf(s.q1_marks to s.q1_deductions, s.q2_marks to s.q2_deductions, s.q3_marks to s.q3_deductions, s.q4_marks to s.q4_deductions)
            .forEachIndexed { i, (m, d) -> Text("Q${i + 1}: ${m ?: "-"} (-$d)", Modifier.padding(vertical = 4.dp)) }

        head("Misconduct History")
        // Gson skips Kotlin defaults, so history is null when the server omits it
        val logs: List<MisconductLog>? = s.history
        if (logs.isNullOrEmpty()) Text("No records", color = Color.Gray)
        else logs.forEach {
            ElevatedCard(Modifier.fillMaxWidth().padding(vertical = 4.dp), colors = CardDefaults.elevatedCardColors(containerColor = Color.White)) {
                Column(Modifier.padding(12.dp)) {
                    Text("${it.date}  (-${it.points})", fontWeight = FontWeight.Bold)
                    Text(it.description)
                    Text("By: ${it.teacher_ic ?: "-"}", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

@Composable
private fun Info(label: String, value: String?) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, Modifier.weight(0.4f), Color.Gray)
        Text(if (value.isNullOrEmpty()) "-" else value, Modifier.weight(0.6f), fontWeight = FontWeight.Medium)
    }
}
