/*
 * Collects a new student's registration: photo, personal details, sacraments with dates and PDF
 * certificates, course, parents and guardian. All of it is submitted through performRegistration.
 * Every input sits in Compose state holders that the fields write to directly: StudentFormState,
 * ParentsFormState and a guardian list of five items. Pressing Register first runs validate, which
 * sets each error flag the fields display and reports whether all checks passed. Only then are the
 * values trimmed, blanks turned into null, the photo and the chosen certificates read and
 * Base64-encoded, and a RegistrationRequest built. The server's answer is shown as a toast.
 */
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

/**
 * IC_FMT, IC_DATE and PHONE_LEN are shared by the student, father and mother fields.
 */
private const val IC_FMT = "Use format YYMMDD-XX-XXXX"
private const val IC_DATE = "Invalid date in IC"
private const val PHONE_LEN = "Phone number must be 10-11 digits"
/**
 * Requires the whole text to be 6 digits, 2 digits and 4 digits joined by dashes, such as
 * "050312-10-1234". It checks shape only, and the first six digits are checked as a date
 * separately.
 */
private val icRegex = Regex("^\\d{6}-\\d{2}-\\d{4}$")

/**
 * Shortens the many mutableStateOf calls in the form holders below.
 */
private fun <T> state(value: T) = mutableStateOf(value)

// Non-lenient, so e.g. day 32 or month 13 fails to parse
private fun dateOk(text: String, pattern: String) =
    try { SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }.parse(text) != null } catch (e: Exception) { false }

/**
 * Dashes are dropped before counting. "012-3456789" becomes "0123456789", which has 10 digits and
 * passes; any space or letter fails.
 */
private fun phoneOk(phone: String) = phone.replace("-", "").let { it.length in 10..11 && it.all(Char::isDigit) }

/**
 * Joins the two descriptions with " - " only when desc2 has text. desc1 "A" with desc2 "B" gives
 * "A - B", and with null or blank desc2 it gives "A".
 */
private fun courseLabel(course: Course) = course.desc1 + if (course.desc2.isNullOrBlank()) "" else " - ${course.desc2}"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegistrationScreen(onBackClick: () -> Unit) {
    val context = LocalContext.current
    val activity = context as? MainActivity
    // The arguments are positional, so their order must follow StudentFormState's constructor.
    // remember keeps one holder while the screen stays composed.
    val student = remember {
        StudentFormState(
            state(null), state(null), state(""), state(""), state(""), state("M"), state(""), state(""),
            state(false), state(null), state(""), state(false), state(null), state(""), state(false), state(null), state(""), state(null),
            state(false), state(false), state(false), state(false), state(false), state(false), state(false), state(false), state(false), state(false)
        )
    }
    val parents = remember {
        ParentsFormState(
            state(""), state(""), state(""), state(""), state(""), state(""), state(""), state(""), state(""), state(""),
            state(false), state(false), state(false), state(false), state(false), state(false), state(false), state(false), state(false), state(false)
        )
    }
    // Index order is name, Chinese name, phone, religion, relationship. The labels below and the
    // request's last five arguments use the same order.
    val guardian = remember { List(5) { state("") } }
    var courses by remember { mutableStateOf<List<Course>>(emptyList()) }
    var expanded by remember { mutableStateOf(false) }

    // A failed load leaves the course menu empty, and the course check then cannot pass.
    LaunchedEffect(Unit) { activity?.getCourses { res, _ -> if (res != null) courses = res } }

    // TakePicture reports only success or failure, so the target URI is saved before launch and
    // copied into imageUri here.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) {
        if (it) student.imageUri.value = student.tempImageUri.value
    }
    // A cancelled pick returns null, and the photo already chosen is kept.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) {
        if (it != null) student.imageUri.value = it
    }
    val certs = listOf(student.baptismCertUri, student.fcCertUri, student.confirmationCertUri)
    // One launcher per certificate, in the same order as checks, dates and dateErrs, so index i
    // means the same sacrament in every list.
    val pdfPickers = certs.map { cert ->
        rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { if (it != null) cert.value = it }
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
                val uri = student.imageUri.value
                // Decodes again only when the URI changes. An unreadable stream or non-image data
                // gives null, which shows the gender placeholder.
                val bitmap = remember(uri) {
                    uri?.let { u -> runCatching { context.contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it) } }.getOrNull() }
                }
                Image(
                    bitmap?.let { BitmapPainter(it.asImageBitmap()) } ?: painterResource(
                        if (student.selectedGender.value == "F") R.drawable.ic_placeholder_female else R.drawable.ic_placeholder_male
                    ),
                    null,
                    Modifier.size(120.dp).clip(CircleShape).border(1.dp, Color.LightGray, CircleShape),
                    contentScale = ContentScale.Crop
                )
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton({
                        // Every shot uses the same cache file, photo.jpg, exposed through the
                        // app's FileProvider authority, so a new photo overwrites the last one.
                        val photoUri = FileProvider.getUriForFile(context, "${context.packageName}.provider", File(context.cacheDir, "photo.jpg"))
                        student.tempImageUri.value = photoUri
                        camera.launch(photoUri)
                    }) { Text("Camera") }
                    OutlinedButton({ gallery.launch("image/*") }) { Text("Gallery") }
                }

                Title("Student")
                FormField("English Name", student.nameEnglish, student.nameEnglishError.value, "English name is required")
                FormField("Chinese Name", student.nameMandarin)
                // validate sets at most one of the two IC flags, so when the format passes the
                // error is the date. Otherwise the field reports "required" when blank and the
                // format message when not.
                FormField(
                    "IC Number", student.icNumber, student.icNumberError.value || student.icDateError.value,
                    if (!student.icNumberError.value) IC_DATE else if (student.icNumber.value.isBlank()) "IC number is required" else IC_FMT,
                    KeyboardType.Phone
                )
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    listOf("M" to "Male", "F" to "Female").forEach { (gender, label) ->
                        RadioButton(student.selectedGender.value == gender, { student.selectedGender.value = gender })
                        Text(label)
                    }
                }
                FormField("Address", student.address, student.addressError.value, "Address is required")
                // Shows the "required" message when the field is blank, and the length message
                // otherwise.
                FormField(
                    "Phone Number", student.phoneNumber, student.phoneNumberRequiredError.value || student.phoneNumberLengthError.value,
                    if (student.phoneNumberRequiredError.value) "Phone number is required" else PHONE_LEN, KeyboardType.Phone
                )

                Title("Sacraments")
                // checks, dates and dateErrs are parallel lists indexed by the sacrament's
                // position.
                val checks = listOf(student.isBaptised, student.isFc, student.isConfirmed)
                val dates = listOf(student.baptismDate, student.fcDate, student.confirmationDate)
                val dateErrs = listOf(student.baptismDateError, student.fcDateError, student.confirmationDateError)
                listOf("Baptism", "First Communion", "Confirmation").forEachIndexed { i, sacrament ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checks[i].value, { checks[i].value = it })
                        Text(sacrament)
                    }
                    // Unchecking hides the date and certificate but keeps their values, and
                    // sacramentDate and certificate drop them at submit.
                    if (checks[i].value) {
                        FormField("$sacrament Date", dates[i], dateErrs[i].value, "Date required (YYYY-MM-DD)")
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            OutlinedButton({ pdfPickers[i].launch("application/pdf") }) { Text("Certificate") }
                            Text(if (certs[i].value != null) "  PDF selected" else "  No file", color = Color.Gray)
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))
                ExposedDropdownMenuBox(expanded, { expanded = it }) {
                    OutlinedTextField(
                        courses.find { it.course_id == student.courseId.value }?.let(::courseLabel) ?: "", {},
                        Modifier.fillMaxWidth().menuAnchor(),
                        readOnly = true,
                        label = { Text("Course") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
                        isError = student.courseError.value,
                        supportingText = if (student.courseError.value) { { Text("Please select a course") } } else null,
                        shape = RoundedCornerShape(16.dp)
                    )
                    ExposedDropdownMenu(expanded, { expanded = false }) {
                        courses.forEach { course ->
                            DropdownMenuItem(text = { Text(courseLabel(course)) }, onClick = {
                                student.courseId.value = course.course_id
                                expanded = false
                            })
                        }
                    }
                }

                parents.run {
                    listOf("Father", "Mother").forEachIndexed { i, parent ->
                        val fields = if (i == 0) listOf(fatherName, fatherNameChi, fatherIc, fatherPhone, fatherReligion)
                        else listOf(motherName, motherNameChi, motherIc, motherPhone, motherReligion)
                        // Order is combined IC error, IC format error, phone error. The format
                        // flag only picks the IC message below.
                        val errors = if (i == 0) listOf(fatherIcError, fatherIcFormatError, fatherPhoneError)
                        else listOf(motherIcError, motherIcFormatError, motherPhoneError)
                        Title(parent)
                        FormField("$parent Name", fields[0])
                        FormField("$parent Chinese Name", fields[1])
                        // A format error shows the format message, and any other IC error is a
                        // date error.
                        FormField("$parent IC", fields[2], errors[0].value, if (errors[1].value) IC_FMT else IC_DATE, KeyboardType.Phone)
                        FormField("$parent Phone", fields[3], errors[2].value, PHONE_LEN, KeyboardType.Phone)
                        FormField("$parent Religion", fields[4])
                    }
                }

                Title("Guardian")
                listOf("Guardian Name", "Guardian Chinese Name", "Guardian Phone", "Guardian Religion", "Relationship")
                    .forEachIndexed { i, label -> FormField(label, guardian[i], keyboardType = if (i == 2) KeyboardType.Phone else KeyboardType.Text) }

                Spacer(Modifier.height(24.dp))
                // validate runs before the activity check, so error flags update even when there
                // is no MainActivity. Required student fields are only trimmed; the phone keeps
                // its dashes, and optional fields become null when blank.
                Button(
                    onClick = {
                        if (!validate(student, parents) || activity == null) return@Button
                        fun trimmedOrNull(field: MutableState<String>) = field.value.trim().ifBlank { null }
                        fun base64Of(u: Uri?) = u?.let {
                            // Reads the whole file into memory. A read failure or null stream
                            // gives null, and that image or certificate is left out of the request
                            // rather than stopping it.
                            runCatching {
                                context.contentResolver.openInputStream(it)?.use { stream -> Base64.encodeToString(stream.readBytes(), Base64.NO_WRAP) }
                            }.getOrNull()
                        }
                        fun sacramentDate(i: Int) = if (checks[i].value) trimmedOrNull(dates[i]) else null
                        fun certificate(i: Int) = if (checks[i].value) base64Of(certs[i].value) else null
                        val req = RegistrationRequest(
                            student.icNumber.value.trim(), student.nameEnglish.value.trim(), trimmedOrNull(student.nameMandarin),
                            student.address.value.trim(), student.phoneNumber.value.trim(),
                            student.isBaptised.value, sacramentDate(0), student.isFc.value, sacramentDate(1), student.isConfirmed.value, sacramentDate(2),
                            base64Of(student.imageUri.value), certificate(0), certificate(1), certificate(2), student.courseId.value,
                            trimmedOrNull(parents.fatherName), trimmedOrNull(parents.fatherNameChi), trimmedOrNull(parents.fatherIc), trimmedOrNull(parents.fatherPhone), trimmedOrNull(parents.fatherReligion),
                            trimmedOrNull(parents.motherName), trimmedOrNull(parents.motherNameChi), trimmedOrNull(parents.motherIc), trimmedOrNull(parents.motherPhone), trimmedOrNull(parents.motherReligion),
                            trimmedOrNull(guardian[0]), trimmedOrNull(guardian[1]), trimmedOrNull(guardian[2]), trimmedOrNull(guardian[3]), trimmedOrNull(guardian[4])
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
private fun Title(text: String) = Text(
    text, Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 4.dp),
    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium
)

/**
 * isError defaults to false, so fields without a check never show supporting text, and errorText
 * appears only while isError is true.
 */
@Composable
private fun FormField(
    label: String, state: MutableState<String>, isError: Boolean = false, errorText: String = "",
    keyboardType: KeyboardType = KeyboardType.Text
) = OutlinedTextField(
    state.value, { state.value = it }, Modifier.fillMaxWidth().padding(vertical = 4.dp),
    label = { Text(label) },
    isError = isError,
    supportingText = if (isError) { { Text(errorText) } } else null,
    keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    singleLine = true,
    shape = RoundedCornerShape(16.dp)
)

// Sets every error flag from the current values; true when none is set
private fun validate(student: StudentFormState, parents: ParentsFormState): Boolean {
    // Checks only the first six characters, the YYMMDD part, as a real date.
    fun icDateOk(ic: String) = dateOk(ic.take(6), "yyMMdd")
    val studentIc = student.icNumber.value.trim()
    student.nameEnglishError.value = student.nameEnglish.value.isBlank()
    student.icNumberError.value = !icRegex.matches(studentIc)
    // Runs the date check only when the format passed. "051332-10-1234" matches the regex but has
    // month 13, so only icDateError is set.
    student.icDateError.value = !student.icNumberError.value && !icDateOk(studentIc)
    student.addressError.value = student.address.value.isBlank()
    student.phoneNumberRequiredError.value = student.phoneNumber.value.isBlank()
    // The length check runs only for a non-blank number, so at most one of the two phone flags is
    // set.
    student.phoneNumberLengthError.value = !student.phoneNumberRequiredError.value && !phoneOk(student.phoneNumber.value.trim())
    listOf(student.isBaptised to student.baptismDate, student.isFc to student.fcDate, student.isConfirmed to student.confirmationDate)
        .zip(listOf(student.baptismDateError, student.fcDateError, student.confirmationDateError)) { (checked, date), error ->
            val value = date.value.trim()
            // The regex enforces the exact YYYY-MM-DD shape, and the strict parse rejects
            // impossible dates. "2023-02-30" fails, while "2024-02-29" passes. An unchecked
            // sacrament is never an error.
            error.value = checked.value && !(value.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) && dateOk(value, "yyyy-MM-dd"))
        }
    // A course must be chosen from the menu; there is no default.
    student.courseError.value = student.courseId.value == null
    // Parent IC and phone are optional; only a given but invalid value is an error
    fun parent(icText: String, phone: String, icFormatError: MutableState<Boolean>, icDateError: MutableState<Boolean>,
               icError: MutableState<Boolean>, phoneFormatError: MutableState<Boolean>, phoneError: MutableState<Boolean>) {
        val ic = icText.trim()
        // An empty IC passes. A date error is set only after the format has passed.
        icFormatError.value = ic.isNotEmpty() && !icRegex.matches(ic)
        icDateError.value = ic.isNotEmpty() && !icFormatError.value && !icDateOk(ic)
        // The combined flags are what the fields show and what the return value checks.
        icError.value = icFormatError.value || icDateError.value
        phoneFormatError.value = phone.isNotBlank() && !phoneOk(phone.trim())
        phoneError.value = phoneFormatError.value
    }
    parents.run {
        parent(fatherIc.value, fatherPhone.value, fatherIcFormatError, fatherIcDateError, fatherIcError, fatherPhoneFormatError, fatherPhoneError)
        parent(motherIc.value, motherPhone.value, motherIcFormatError, motherIcDateError, motherIcError, motherPhoneFormatError, motherPhoneError)
    }
    // The parents' separate format and date flags count only through their combined flags.
    return listOf(
        student.nameEnglishError, student.icNumberError, student.icDateError, student.addressError, student.phoneNumberRequiredError,
        student.phoneNumberLengthError, student.baptismDateError, student.fcDateError, student.confirmationDateError, student.courseError,
        parents.fatherIcError, parents.fatherPhoneError, parents.motherIcError, parents.motherPhoneError
    ).none { it.value }
}
