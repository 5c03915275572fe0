/*
 * Builds the settings screen as Jetpack Compose UI over a SettingsViewModel, whose state flows
 * drive what is shown and whose methods each button calls. SettingsScreen reads the view model's
 * 2FA flag, QR payload, errors and per-action status map, then lays out four collapsible
 * SettingsSection cards: profile, security, danger zone and session. Typed text and the show/hide
 * flags live in local remembered state inside each section. They go to the view model only when a
 * button is pressed. SuccessButton turns a status-map entry of true into a green "success" state,
 * and TwoFactorSetup decodes the QR image and collects the six-digit code.
 */
package dev.zxq5.chatapp.android.feature.settings

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Whole settings screen; onBack and onLogout are left to the caller, and onLogout is also handed
 * to deleteAccount so the view model can run it after deletion.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(viewModel: SettingsViewModel, onBack: () -> Unit, onLogout: () -> Unit) {
    // Each flow is collected as Compose state, so any change the view model pushes recomposes the
    // parts of the screen that read it.
    val twoFactorEnabled by viewModel.is2faEnabled.collectAsState()
    val totpQr by viewModel.totpQr.collectAsState()
    val settingsError by viewModel.settingsError.collectAsState()
    // The status map may be null; every lookup below uses `== true`, so a null map or a missing
    // key reads as false and the button keeps its normal label.
    val statusMap by viewModel.isSuccessState.collectAsState()
    val totpError by viewModel.totpError.collectAsState()

    // Keyed on Unit, this runs once when the screen enters composition: stale messages from an
    // earlier visit are cleared, then the 2FA status is reloaded so twoFactorEnabled is current.
    LaunchedEffect(Unit) { viewModel.clearMessages(); viewModel.fetchTotpStatus() }

    Scaffold(
        topBar = { TopAppBar(title = { Text("settings") }, navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } }, colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)) },
        containerColor = MaterialTheme.colorScheme.background
    ) { p ->
        Column(modifier = Modifier.padding(p).fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // State remembered inside a section lives under its AnimatedVisibility, so collapsing
            // a section removes that content and resets its typed values and show/hide flags.
            SettingsSection("profile") {
                var displayName by remember { mutableStateOf("") }
                var username by remember { mutableStateOf("") }
                // takeIf sends null instead of a blank string; success for this field is read from
                // the "display_name" key.
                SettingsField("display name", displayName, { displayName = it }, "update", (statusMap?.get("display_name") == true)) { viewModel.updateDisplayName(displayName.takeIf { it.isNotBlank() }) }
                Spacer(Modifier.height(16.dp))
                // Only a non-blank username is sent, and its result is tracked under the
                // "username" key.
                SettingsField("username", username, { username = it }, "update", (statusMap?.get("username") == true)) { if (username.isNotBlank()) viewModel.updateUsername(username) }
            }

            SettingsSection("security") {
                var currentPassword by remember { mutableStateOf("") }
                var newPassword by remember { mutableStateOf("") }
                Text("change password", modifier = Modifier.padding(bottom = 8.dp), style = MaterialTheme.typography.bodyMedium)
                OutlinedTextField(currentPassword, { currentPassword = it }, modifier = Modifier.fillMaxWidth(), label = { Text("current password") }, visualTransformation = PasswordVisualTransformation(), shape = RoundedCornerShape(8.dp))
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(newPassword, { newPassword = it }, modifier = Modifier.fillMaxWidth(), label = { Text("new password") }, visualTransformation = PasswordVisualTransformation(), shape = RoundedCornerShape(8.dp))
                Spacer(Modifier.height(12.dp))
                // Both fields are emptied right after the request is started, whatever its
                // outcome; the button needs both to be non-empty, and a whitespace-only value
                // still counts.
                SuccessButton({ viewModel.changePassword(currentPassword, newPassword); currentPassword = ""; newPassword = "" }, "update password", (statusMap?.get("password") == true), Modifier.fillMaxWidth(), enabled = currentPassword.isNotEmpty() && newPassword.isNotEmpty())

                HorizontalDivider(Modifier.padding(vertical = 16.dp), color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.2f))
                
                // The two flags open the setup and disable forms for 2FA; each form keeps its own
                // password and code fields.
                var showSetup by remember { mutableStateOf(false) }
                var setupPassword by remember { mutableStateOf("") }
                var showDisable by remember { mutableStateOf(false) }
                var disablePassword by remember { mutableStateOf("") }
                var disableCode by remember { mutableStateOf("") }
                
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("two-factor authentication", style = MaterialTheme.typography.bodyLarge)
                        Text(text = if (twoFactorEnabled) "enabled" else "disabled", style = MaterialTheme.typography.labelSmall, color = if (twoFactorEnabled) Color.Green.copy(alpha=0.7f) else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha=0.5f))
                    }
                    
                    if (!twoFactorEnabled) {
                        // Pressing "cancel" here also wipes the setup password, so reopening setup
                        // starts from an empty field.
                        Button({ showSetup = !showSetup; if (!showSetup) setupPassword = "" }, shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f), contentColor = MaterialTheme.colorScheme.onSurface)) { 
                            Text(if (showSetup) "cancel" else "setup", style = MaterialTheme.typography.labelSmall)
                        }
                    } else {
                        // When 2FA is on, the same toggle closes the disable form and clears both
                        // of its fields; red is used for both the normal and success colours.
                        SuccessButton({ showDisable = !showDisable; if (!showDisable) { disablePassword = ""; disableCode = "" } }, if (showDisable) "cancel" else "disable", (statusMap?.get("2fa") == true), baseColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.1f), contentColor = Color.Red, successColor = Color.Red)
                    }
                }
                
                // The setup form is tied to twoFactorEnabled too, so it disappears by itself once
                // the view model reports 2FA as enabled.
                if (showSetup && !twoFactorEnabled) {
                    Spacer(Modifier.height(16.dp))
                    // Setup has two steps: with no QR yet, the password is sent through
                    // fetchTotpQr; once totpQr arrives, the QR and code entry replace this form.
                    if (totpQr == null) {
                        OutlinedTextField(setupPassword, { setupPassword = it }, modifier = Modifier.fillMaxWidth(), label = { Text("password") }, visualTransformation = PasswordVisualTransformation(), shape = RoundedCornerShape(8.dp))
                        Spacer(Modifier.height(8.dp))
                        Button(onClick = { viewModel.fetchTotpQr(setupPassword) }, Modifier.fillMaxWidth(), enabled = setupPassword.isNotBlank()) { 
                            Text("continue")
                        }
                    } else {
                        // The safe call is needed because a delegated property can't be
                        // smart-cast, even inside the non-null branch.
                        TwoFactorSetup(qrCodeBase64 = totpQr?.qr_code, error = totpError) { code -> viewModel.confirmTotp(code) }
                    }
                }
                
                if (showDisable && twoFactorEnabled) {
                    Spacer(Modifier.height(16.dp))
                    OutlinedTextField(disablePassword, { disablePassword = it }, modifier = Modifier.fillMaxWidth(), label = { Text("password") }, visualTransformation = PasswordVisualTransformation(), shape = RoundedCornerShape(8.dp))
                    Spacer(Modifier.height(8.dp))
                    // Input longer than six characters is dropped rather than cut short, so the
                    // field holds at most six; the number keyboard is only a hint and doesn't
                    // filter other characters.
                    OutlinedTextField(disableCode, { if (it.length <= 6) disableCode = it }, modifier = Modifier.fillMaxWidth(), label = { Text("code") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), shape = RoundedCornerShape(8.dp))
                    Spacer(Modifier.height(8.dp))
                    // Enabled only for a non-blank password plus a code of exactly six characters,
                    // for example "123456"; a five-character code keeps it disabled.
                    SuccessButton({ viewModel.disableTotp(disablePassword, disableCode) }, "confirm disable", (statusMap?.get("2fa") == true), Modifier.fillMaxWidth(), enabled = disablePassword.isNotBlank() && disableCode.length == 6, baseColor = Color.Red)
                }
                
                // The !! is needed because a delegated property can't be smart-cast; the message
                // is kept off only while TwoFactorSetup is shown, so its own copy isn't doubled.
                if (totpError != null && !(showSetup && !twoFactorEnabled && totpQr != null)) Text(totpError!!.lowercase(), modifier = Modifier.padding(top = 8.dp), color = Color.Red, style = MaterialTheme.typography.labelSmall)
            }

            SettingsSection("danger zone", color = Color.Red.copy(alpha = 0.7f)) {
                var deletePassword by remember { mutableStateOf("") }
                var deleteCode by remember { mutableStateOf("") }
                // Deletion needs two steps: the first button only shows the confirm form, and the
                // request is sent only from "delete forever".
                var showDeleteConfirm by remember { mutableStateOf(false) }
                
                if (!showDeleteConfirm) {
                    Button(onClick = { showDeleteConfirm = true }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = Color.Red.copy(alpha = 0.1f), contentColor = Color.Red)) { 
                        Text("delete account")
                    }
                } else {
                    Text("confirm account deletion", color = Color.Red, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(deletePassword, { deletePassword = it }, modifier = Modifier.fillMaxWidth(), label = { Text("password") }, visualTransformation = PasswordVisualTransformation(), shape = RoundedCornerShape(8.dp))
                    // The code field is shown only while 2FA is on; the enable rule below asks for
                    // a six-character code in that case alone.
                    if (twoFactorEnabled) {
                        Spacer(Modifier.height(8.dp))
                        OutlinedTextField(deleteCode, { if (it.length <= 6) deleteCode = it }, modifier = Modifier.fillMaxWidth(), label = { Text("code") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), shape = RoundedCornerShape(8.dp))
                    }
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Cancel hides the confirm form but keeps the typed password and code, so
                        // they are still there if it is opened again.
                        Button({ showDeleteConfirm = false }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) { 
                            Text("cancel")
                        }
                        // A blank code is sent as null; with 2FA off, an empty code and any
                        // non-empty password enable the button. Its success state is read from
                        // "delete".
                        SuccessButton({ viewModel.deleteAccount(deletePassword, deleteCode.takeIf { it.isNotBlank() }, onLogout) }, "delete forever", (statusMap?.get("delete") == true), Modifier.weight(1f), enabled = deletePassword.isNotEmpty() && (!twoFactorEnabled || deleteCode.length == 6), baseColor = Color.Red.copy(alpha = 0.1f), contentColor = Color.Red, successColor = Color.Red)
                    }
                }
            }

            SettingsSection("session") {
                Spacer(Modifier.height(16.dp))
                // Logging out calls the caller's callback directly; nothing in the view model is
                // called on this path.
                Button(onLogout, Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black)) { 
                    Text("log out")
                }
            }
            // General settings errors are shown once, below all sections, whichever action caused
            // them.
            if (settingsError != null) Text(settingsError!!, modifier = Modifier.padding(top = 8.dp), color = Color.Red, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Card with a clickable header that toggles its body. It starts expanded, and the same colour
 * tints the lowercased title and the arrow icon.
 */
@Composable
fun SettingsSection(title: String, color: Color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f), content: @Composable () -> Unit) {
    var expanded by remember { mutableStateOf(true) }
    Column(Modifier.fillMaxWidth().border(0.5.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.2f), RoundedCornerShape(12.dp)).clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surface.copy(alpha = 0.5f))) {
        Row(Modifier.fillMaxWidth().clickable { expanded = !expanded }.padding(16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(title.lowercase(), style = MaterialTheme.typography.labelSmall, color = color)
            Icon(if (expanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown, null, modifier = Modifier.size(16.dp), tint = color)
        }
        // AnimatedVisibility animates the body in and out, and after the exit animation it removes
        // the content from composition.
        AnimatedVisibility(visible = expanded) { Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp).padding(bottom = 8.dp)) { content() } }
    }
}

/**
 * Text field with its own action button below it; the button is enabled only while the value is
 * not blank.
 */
@Composable
fun SettingsField(label: String, value: String, onValueChange: (String) -> Unit, buttonLabel: String, isSuccess: Boolean, onClick: () -> Unit) {
    Column {
        // On success the focused border turns green, matching the SuccessButton below.
        val focusedColor = if (isSuccess) Color.Green else MaterialTheme.colorScheme.primary
        OutlinedTextField(value = value, onValueChange = onValueChange, modifier = Modifier.fillMaxWidth(), label = { Text(label) }, shape = RoundedCornerShape(8.dp), colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = focusedColor))
        Spacer(Modifier.height(8.dp))
        SuccessButton(onClick, buttonLabel, isSuccess, Modifier.fillMaxWidth(), enabled = value.isNotBlank())
    }
}

/**
 * Button that shows a success state: when isSuccess is true, the label becomes "success", the text
 * turns white and the background fades to successColor.
 */
@Composable
fun SuccessButton(onClick: () -> Unit, label: String, isSuccess: Boolean, modifier: Modifier = Modifier, enabled: Boolean = true, baseColor: Color = MaterialTheme.colorScheme.primary, contentColor: Color = MaterialTheme.colorScheme.onPrimary, successColor: Color = Color.Green.copy(alpha = 0.8f)) {
    // The colour change is animated over 500 ms in both directions, so leaving the success state
    // fades back to baseColor.
    val animatedColor by animateColorAsState(if (isSuccess) successColor else baseColor, animationSpec = tween(500))
    Button(onClick, modifier, enabled, shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = animatedColor, contentColor = if (isSuccess) Color.White else contentColor)) { Text(if (isSuccess) "success" else label) }
}

/**
 * QR display plus six-digit code entry for enabling 2FA. The code stays local until verify is
 * pressed, and then it is passed to onConfirm.
 */
@Composable
fun TwoFactorSetup(qrCodeBase64: String?, error: String?, onConfirm: (String) -> Unit) {
    // The code is kept here, not in the screen, so it resets whenever this composable leaves
    // composition.
    var code by remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().border(0.5.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.1f), RoundedCornerShape(12.dp)).padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        if (qrCodeBase64 != null) {
            // the QR image may arrive as a data URI; only the part after "base64," is decoded
            val bitmap = remember(qrCodeBase64) { val bytes = Base64.decode(qrCodeBase64.substringAfter("base64,"), Base64.DEFAULT); BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
            // remember(qrCodeBase64) decodes again only when the string changes. When "base64," is
            // missing, substringAfter returns the whole string. decodeByteArray returns null for
            // bytes that aren't an image, and then no image is drawn.
            if (bitmap != null) Image(bitmap.asImageBitmap(), "QR Code", modifier = Modifier.size(180.dp).clip(RoundedCornerShape(8.dp)).background(Color.White).padding(8.dp))
        } else { CircularProgressIndicator(Modifier.size(40.dp)) }
        Spacer(Modifier.height(24.dp))
        
        // Input over six characters is dropped whole; the placeholder shows the expected width and
        // the text is centred in the narrow field.
        OutlinedTextField(code, { if (it.length <= 6) code = it }, modifier = Modifier.width(150.dp), textStyle = MaterialTheme.typography.headlineMedium.copy(textAlign = TextAlign.Center), placeholder = { Text("000000") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), shape = RoundedCornerShape(8.dp))
        // The error text is lowercased before display, in the same way as the screen's own 2FA
        // error line.
        if (error != null) { Text(error.lowercase(), modifier = Modifier.padding(top = 8.dp), color = Color.Red, style = MaterialTheme.typography.labelSmall) }
        Spacer(Modifier.height(24.dp))
        // The length check is made both in enabled and in the click handler, so onConfirm only
        // ever gets a six-character code.
        Button({ if (code.length == 6) onConfirm(code) }, Modifier.fillMaxWidth(), enabled = code.length == 6, shape = RoundedCornerShape(8.dp)) { 
            Text("verify")
        }
    }
}
