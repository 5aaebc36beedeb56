/*
 * Draws the teacher login form and passes what was typed to the caller. The caller owns the
 * outcome: it receives the username and password through onLoginClick and sends back isLoading and
 * errorMessage. isLoading swaps the Login button for a spinner, and errorMessage adds an error
 * line. Only the two typed fields are kept as state here, and they are remembered for as long as
 * the screen stays composed.
 */
package com.pritera.shcccd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun LoginScreen(
    onLoginClick: (String, String) -> Unit,
    onExitClick: () -> Unit,
    isLoading: Boolean,
    errorMessage: String?
) {
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    val colors = MaterialTheme.colorScheme

    Box(modifier = Modifier.fillMaxSize().background(Color(0xFFF5F5F5))) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.4f)
                .background(Brush.verticalGradient(listOf(colors.primary, colors.primaryContainer)))
                .padding(horizontal = 24.dp, vertical = 48.dp)
        ) {
            Text("SHCCCD", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineLarge)
            Text("教师登入 (Teacher Login)", color = Color.White, style = MaterialTheme.typography.titleMedium)
        }
        // Starts 220dp down, so the rounded sheet overlaps the gradient header, which takes 40% of
        // the height.
        Surface(
            modifier = Modifier.fillMaxSize().padding(top = 220.dp),
            shape = RoundedCornerShape(topStart = 40.dp, topEnd = 40.dp),
            color = Color(0xFFF5F5F5)
        ) {
            Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it },
                    label = { Text("Username") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp)
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp)
                )
                // A null message shows no line at all.
                if (errorMessage != null) Text(errorMessage, color = colors.error)
                // While loading, the Login button is removed rather than disabled, so a second
                // login can't be started. Exit stays available throughout.
                if (isLoading) {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
                } else {
                    // Only the username is trimmed of surrounding spaces. The password is sent
                    // exactly as typed.
                    Button(
                        onClick = { onLoginClick(username.trim(), password) },
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        shape = RoundedCornerShape(16.dp)
                    ) { Text("Login") }
                }
                OutlinedButton(onClick = onExitClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
                    Text("Exit")
                }
            }
        }
    }
}
