/*
 * Shows the dashboard after login. The header greets UserSession.name and holds a dropdown whose
 * only item logs out. The sheet lists one card per `entries` row, and each card hands its Screen
 * to onNavigate. menuExpanded is the only local state; navigation and logout are left to the
 * caller's callbacks.
 */
package com.pritera.shcccd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pritera.shcccd.Screen
import com.pritera.shcccd.UserSession

@Composable
fun SuccessScreen(onLogout: () -> Unit, onNavigate: (Screen) -> Unit) {
    // Opened by the header icon and closed by dismissal or by choosing logout.
    var menuExpanded by remember { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    // Each row is (label, icon, target screen), shown in list order. Tests open entries by
    // matching the English part of the label as a substring, so renaming a label affects them.
    val entries = listOf(
        Triple("学员注册 Registration", Icons.Default.PersonAdd, Screen.Registration),
        Triple("学员资料 Student Info", Icons.Default.Search, Screen.StudentInfo),
        Triple("学员考勤 Attendance", Icons.Default.CalendarToday, Screen.Attendance),
        Triple("学员评估 Assessment", Icons.Default.Edit, Screen.Assessment),
        Triple("学员操行 Conduct", Icons.Default.Warning, Screen.Conduct)
    )

    Box(modifier = Modifier.fillMaxSize().background(Color(0xFFF5F5F5))) {
        // The header takes 40% of the height while the sheet starts at a fixed 140dp, so how much
        // they overlap depends on screen height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.4f)
                .background(Brush.verticalGradient(listOf(colors.primary, colors.primaryContainer)))
                .padding(horizontal = 24.dp, vertical = 32.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null name leaves just "Welcome, ". weight(1f) pushes the menu button to the
                // row's end.
                Text("Welcome, ${UserSession.name ?: ""}", modifier = Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                Box {
                    // The button shows only an icon, so the "More options" description gives
                    // accessibility services and LoginTest something to find.
                    IconButton(onClick = { menuExpanded = true }, modifier = Modifier.semantics { contentDescription = "More options" }, content = ComposableSingletonsSuccessScreen.moreOptionsIcon)
                    DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                        // The menu is closed before onLogout so it is not left expanded if this
                        // screen stays composed.
                        DropdownMenuItem(
                            text = ComposableSingletonsSuccessScreen.logoutText,
                            leadingIcon = ComposableSingletonsSuccessScreen.logoutIcon,
                            onClick = {
                                menuExpanded = false
                                onLogout()
                            }
                        )
                    }
                }
            }
        }
        Surface(
            modifier = Modifier.fillMaxSize().padding(top = 140.dp),
            shape = RoundedCornerShape(topStart = 40.dp, topEnd = 40.dp),
            color = Color(0xFFF5F5F5)
        ) {
            Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                entries.forEach { (label, icon, target) ->
                    ElevatedCard(onClick = { onNavigate(target) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = CardDefaults.elevatedCardColors(containerColor = Color.White)) {
                        Row(modifier = Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The icon has no description because the label beside it carries the
                            // meaning.
                            Icon(icon, null, tint = colors.primary)
                            Spacer(modifier = Modifier.width(16.dp))
                            Text(label, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        }
                    }
                }
            }
        }
    }
}
