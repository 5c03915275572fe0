/*
 * Asks for a six-character code after a password login that needs a second step. Unlike the other
 * auth screens it reads no view model: loading, error, verify and back all come from the caller,
 * and only the typed code is kept here.
 */
package dev.zxq5.chatapp.android.feature.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/** The code step of a two-factor login. */
@Composable
fun TwoFactorLoginScreen(onVerify: (String) -> Unit, onBack: () -> Unit, isLoading: Boolean, error: String?) {
    var code by remember { mutableStateOf("") }

    AuthForm {
        // Back sits above the prompt and calls the caller's onBack directly.
        IconButton(onBack, content = TwoFactorLoginScreenSlots.backIcon)
        Text("enter the 6-digit code from your authenticator app", style = MaterialTheme.typography.bodyMedium)
        OutlinedTextField(
            code,
            { if (it.length <= 6) code = it },
            Modifier.fillMaxWidth(),
            placeholder = TwoFactorLoginScreenSlots.codePlaceholder,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        if (error != null) Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        if (isLoading) CircularProgressIndicator(Modifier.size(24.dp))
        // Enabled only at exactly six characters and while no check is running.
        Button({ onVerify(code) }, Modifier.fillMaxWidth(), enabled = !isLoading && code.length == 6) {
            Text("verify")
        }
    }
}
