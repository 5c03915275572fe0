/*
 * Draws the username and password form inside a shared scrolling layout and shows the view model's
 * login state under the fields. The typed text lives only in this composable. The button hands it
 * to AuthViewModel.login, and the spinner or error comes back through the loginState flow.
 * AuthForm and LoginStateMessage are reused by the other auth screens.
 */
package dev.zxq5.chatapp.android.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import dev.zxq5.chatapp.android.model.LoginState

@Composable
fun LoginScreen(viewModel: AuthViewModel, onSignupClick: () -> Unit) {
    val loginState by viewModel.loginState.collectAsState()
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    AuthForm {
        OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("username") }, singleLine = true)
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("password") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
        LoginStateMessage(loginState)
        // Disabled while a request is Loading, so a second tap can't start another. The username
        // needs a non-space character, while a password made only of spaces still counts.
        Button({ viewModel.login(username, password) }, Modifier.fillMaxWidth(), enabled = loginState !is LoginState.Loading && username.isNotBlank() && password.isNotEmpty()) {
            Text("login")
        }
        // The link content is the shared lambda from LoginScreenSlots, so every recomposition
        // passes the same instance.
        TextButton(onSignupClick, content = LoginScreenSlots.signupLink)
    }
}

@Composable
internal fun AuthForm(content: @Composable () -> Unit) {
    // Scrolls so a tall form still fits on a short screen. spacedBy with CenterVertically keeps
    // 12dp gaps and centres the whole group when it fits.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("chatapp", style = MaterialTheme.typography.headlineMedium)
        content()
    }
}

/** A spinner while a request runs, and the message of a failed one. */
@Composable
internal fun LoginStateMessage(state: LoginState) {
    // Only Loading and Error draw anything. Every other state leaves this slot empty.
    when (state) {
        is LoginState.Loading -> CircularProgressIndicator(Modifier.size(24.dp))
        is LoginState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        else -> {}
    }
}
