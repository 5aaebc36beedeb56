package com.pritera.shcccd.ui

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.*
import androidx.compose.runtime.*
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.pritera.shcccd.*
import com.pritera.shcccd.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

private const val IC_FMT = "Use format YYMMDD-XX-XXXX"
private const val IC_DATE = "Invalid date in IC"
private const val PHONE_LEN = "Phone number must be 10-11 digits"
private val icRegex = Regex("^\\d{6}-\\d{2}-\\d{4}$")

private fun <T> m(v: T) = mutableStateOf(v)

// Non-lenient, so e.g. day 32 or month 13 fails to parse
private fun dateOk(s: String, f: String) =
    try { SimpleDateFormat(f, Locale.US).apply { isLenient = false }.parse(s) != null } catch (e: Exception) { false }

private fun phoneOk(p: String) = p.replace("-", "").let { it.length in 10..11 && it.all(Char::isDigit) }

private fun courseLabel(c: Course) = c.desc1 + if (c.desc2.isNullOrBlank()) "" else " - ${c.desc2}"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegistrationScreen(onBackClick: () -> Unit) {
    val context = LocalContext.current
    val activity = context as? MainActivity
    val s = remember {
        StudentFormState(
            m(null), m(null), m(""), m(""), m(""), m("M"), m(""), m(""),
            m(false), m(null), m(""), m(false), m(null), m(""), m(false), m(null), m(""), m(null),
            m(false), m(false), m(false), m(false), m(false), m(false), m(false), m(false), m(false), m(false)
        )
    }
    val p = remember {
        ParentsFormState(
            m(""), m(""), m(""), m(""), m(""), m(""), m(""), m(""), m(""), m(""),
            m(false), m(false), m(false), m(false), m(false), m(false), m(false), m(false), m(false), m(false)
        )
    }
    val guardian = remember { List(5) { m("") } }
    var courses by remember { mutableStateOf<List<Course>>(emptyList()) }
    var expanded by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) { activity?.getCourses { res, _ -> if (res != null) courses = res } }

    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) {
        if (it) s.imageUri.value = s.tempImageUri.value
    }
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) {
        if (it != null) s.imageUri.value = it
    }
    val certs = listOf(s.baptismCertUri, s.fcCertUri, s.confirmationCertUri)
    val pdf = certs.map { c ->
        rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { if (it != null) c.value = it }
    }

    Column(Modifier.fillMaxSize().background(Color(0xFFF5F5F5)).verticalScroll(rememberScrollState())) {
        Row(
            Modifier.fillMaxWidth()
                .background(Brush.verticalGradient(listOf(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.primaryContainer)))
                .padding(start = 24.dp, end = 24.dp, top = 32.dp, bottom = 72.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBackClick, colors = IconButtonDefaults.iconButtonColors(containerColor = Color.White.copy(alpha = 0.2f))) {
                Icon(Icons.Default.ArrowBack, null, tint = Color.White)
            }
            Spacer(Modifier.width(12.dp))
            Text("学员注册 (Registration)", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        }
        // Negative offset lets the sheet overlap the header's lower part, as in AttendanceScreen
        Surface(
            Modifier.fillMaxWidth().offset(y = (-40).dp),
            shape = RoundedCornerShape(topStart = 40.dp, topEnd = 40.dp),
            color = Color(0xFFF5F5F5)
        ) {
            Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                val uri = s.imageUri.value
                val bmp = remember(uri) {
                    uri?.let { u -> runCatching { context.contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it) } }.getOrNull() }
                }
                Image(
                    bmp?.let { BitmapPainter(it.asImageBitmap()) } ?: painterResource(
                        if (s.selectedGender.value == "F") R.drawable.ic_placeholder_female else R.drawable.ic_placeholder_male
                    ),
                    null,
                    Modifier.size(120.dp).clip(CircleShape).border(1.dp, Color.LightGray, CircleShape),
                    contentScale = ContentScale.Crop
                )
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton({
                        val u = FileProvider.getUriForFile(context, "${context.packageName}.provider", File(context.cacheDir, "photo.jpg"))
                        s.tempImageUri.value = u
                        camera.launch(u)
                    }) { Text("Camera") }
                    OutlinedButton({ gallery.launch("image/*") }) { Text("Gallery") }
                }

                Title("Student")
                FormField("English Name", s.nameEnglish, s.nameEnglishError.value, "English name is required")
                FormField("Chinese Name", s.nameMandarin)
                FormField(
                    "IC Number", s.icNumber, s.icNumberError.value || s.icDateError.value,
                    if (!s.icNumberError.value) IC_DATE else if (s.icNumber.value.isBlank()) "IC number is required" else IC_FMT,
                    KeyboardType.Phone
                )
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    listOf("M" to "Male", "F" to "Female").forEach { (g, t) ->
                        RadioButton(s.selectedGender.value == g, { s.selectedGender.value = g })
                        Text(t)
                    }
                }
                FormField("Address", s.address, s.addressError.value, "Address is required")
                FormField(
                    "Phone Number", s.phoneNumber, s.phoneNumberRequiredError.value || s.phoneNumberLengthError.value,
                    if (s.phoneNumberRequiredError.value) "Phone number is required" else PHONE_LEN, KeyboardType.Phone
                )

                Title("Sacraments")
                val checks = listOf(s.isBaptised, s.isFc, s.isConfirmed)
                val dates = listOf(s.baptismDate, s.fcDate, s.confirmationDate)
                val dateErrs = listOf(s.baptismDateError, s.fcDateError, s.confirmationDateError)
                listOf("Baptism", "First Communion", "Confirmation").forEachIndexed { i, n ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checks[i].value, { checks[i].value = it })
                        Text(n)
                    }
                    if (checks[i].value) {
                        FormField("$n Date", dates[i], dateErrs[i].value, "Date required (YYYY-MM-DD)")
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            OutlinedButton({ pdf[i].launch("application/pdf") }) { Text("Certificate") }
                            Text(if (certs[i].value != null) "  PDF selected" else "  No file", color = Color.Gray)
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))
                ExposedDropdownMenuBox(expanded, { expanded = it }) {
                    OutlinedTextField(
                        courses.find { it.course_id == s.courseId.value }?.let(::courseLabel) ?: "", {},
                        Modifier.fillMaxWidth().menuAnchor(),
                        readOnly = true,
                        label = { Text("Course") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
                        isError = s.courseError.value,
                        supportingText = if (s.courseError.value) { { Text("Please select a course") } } else null,
                        shape = RoundedCornerShape(16.dp)
                    )
                    ExposedDropdownMenu(expanded, { expanded = false }) {
                        courses.forEach { c ->
                            DropdownMenuItem(text = { Text(courseLabel(c)) }, onClick = {
                                s.courseId.value = c.course_id
                                expanded = false
                            })
                        }
                    }
                }

                p.run {
                    listOf("Father", "Mother").forEachIndexed { i, n ->
                        val f = if (i == 0) listOf(fatherName, fatherNameChi, fatherIc, fatherPhone, fatherReligion)
                        else listOf(motherName, motherNameChi, motherIc, motherPhone, motherReligion)
                        val e = if (i == 0) listOf(fatherIcError, fatherIcFormatError, fatherPhoneError)
                        else listOf(motherIcError, motherIcFormatError, motherPhoneError)
                        Title(n)
                        FormField("$n Name", f[0])
                        FormField("$n Chinese Name", f[1])
                        FormField("$n IC", f[2], e[0].value, if (e[1].value) IC_FMT else IC_DATE, KeyboardType.Phone)
                        FormField("$n Phone", f[3], e[2].value, PHONE_LEN, KeyboardType.Phone)
                        FormField("$n Religion", f[4])
                    }
                }

                Title("Guardian")
                listOf("Guardian Name", "Guardian Chinese Name", "Guardian Phone", "Guardian Religion", "Relationship")
                    .forEachIndexed { i, l -> FormField(l, guardian[i], kb = if (i == 2) KeyboardType.Phone else KeyboardType.Text) }

                Spacer(Modifier.height(24.dp))
                Button(
                    onClick = {
                        if (!validate(s, p) || activity == null) return@Button
                        fun o(v: MutableState<String>) = v.value.trim().ifBlank { null }
                        fun b64(u: Uri?) = u?.let {
                            runCatching {
                                context.contentResolver.openInputStream(it)?.use { i -> Base64.encodeToString(i.readBytes(), Base64.NO_WRAP) }
                            }.getOrNull()
                        }
                        fun d(i: Int) = if (checks[i].value) o(dates[i]) else null
                        fun c(i: Int) = if (checks[i].value) b64(certs[i].value) else null
                        val req = RegistrationRequest(
                            s.icNumber.value.trim(), s.nameEnglish.value.trim(), o(s.nameMandarin),
                            s.address.value.trim(), s.phoneNumber.value.trim(),
                            s.isBaptised.value, d(0), s.isFc.value, d(1), s.isConfirmed.value, d(2),
                            b64(s.imageUri.value), c(0), c(1), c(2), s.courseId.value,
                            o(p.fatherName), o(p.fatherNameChi), o(p.fatherIc), o(p.fatherPhone), o(p.fatherReligion),
                            o(p.motherName), o(p.motherNameChi), o(p.motherIc), o(p.motherPhone), o(p.motherReligion),
                            o(guardian[0]), o(guardian[1]), o(guardian[2]), o(guardian[3]), o(guardian[4])
                        )
                        activity.performRegistration(context, req) { ok, msg ->
                            Toast.makeText(context, msg ?: if (ok) "Registered successfully" else "Registration failed", Toast.LENGTH_SHORT).show()
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    shape = RoundedCornerShape(16.dp)
                ) { Text("Register") }
                Spacer(Modifier.height(40.dp))
            }
        }
    }
}

@Composable
private fun Title(t: String) = Text(
    t, Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 4.dp),
    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium
)

@Composable
private fun FormField(
    label: String, state: MutableState<String>, isError: Boolean = false, errorText: String = "",
    kb: KeyboardType = KeyboardType.Text
) = OutlinedTextField(
    state.value, { state.value = it }, Modifier.fillMaxWidth().padding(vertical = 4.dp),
    label = { Text(label) },
    isError = isError,
    supportingText = if (isError) { { Text(errorText) } } else null,
    keyboardOptions = KeyboardOptions(keyboardType = kb),
    singleLine = true,
    shape = RoundedCornerShape(16.dp)
)

// Sets every error flag from the current values; true when none is set
private fun validate(s: StudentFormState, p: ParentsFormState): Boolean {
    fun icDateOk(ic: String) = dateOk(ic.take(6), "yyMMdd")
    val ic = s.icNumber.value.trim()
    s.nameEnglishError.value = s.nameEnglish.value.isBlank()
    s.icNumberError.value = !icRegex.matches(ic)
    s.icDateError.value = !s.icNumberError.value && !icDateOk(ic)
    s.addressError.value = s.address.value.isBlank()
    s.phoneNumberRequiredError.value = s.phoneNumber.value.isBlank()
    s.phoneNumberLengthError.value = !s.phoneNumberRequiredError.value && !phoneOk(s.phoneNumber.value.trim())
    listOf(s.isBaptised to s.baptismDate, s.isFc to s.fcDate, s.isConfirmed to s.confirmationDate)
        .zip(listOf(s.baptismDateError, s.fcDateError, s.confirmationDateError)) { (on, d), e ->
            val v = d.value.trim()
            e.value = on.value && !(v.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) && dateOk(v, "yyyy-MM-dd"))
        }
    s.courseError.value = s.courseId.value == null
    // Parent IC and phone are optional; only a given but invalid value is an error
    fun parent(icV: String, ph: String, fmt: MutableState<Boolean>, date: MutableState<Boolean>,
               icE: MutableState<Boolean>, phF: MutableState<Boolean>, phE: MutableState<Boolean>) {
        val i = icV.trim()
        fmt.value = i.isNotEmpty() && !icRegex.matches(i)
        date.value = i.isNotEmpty() && !fmt.value && !icDateOk(i)
        icE.value = fmt.value || date.value
        phF.value = ph.isNotBlank() && !phoneOk(ph.trim())
        phE.value = phF.value
    }
    p.run {
        parent(fatherIc.value, fatherPhone.value, fatherIcFormatError, fatherIcDateError, fatherIcError, fatherPhoneFormatError, fatherPhoneError)
        parent(motherIc.value, motherPhone.value, motherIcFormatError, motherIcDateError, motherIcError, motherPhoneFormatError, motherPhoneError)
    }
    return listOf(
        s.nameEnglishError, s.icNumberError, s.icDateError, s.addressError, s.phoneNumberRequiredError,
        s.phoneNumberLengthError, s.baptismDateError, s.fcDateError, s.confirmationDateError, s.courseError,
        p.fatherIcError, p.fatherPhoneError, p.motherIcError, p.motherPhoneError
    ).none { it.value }
}
