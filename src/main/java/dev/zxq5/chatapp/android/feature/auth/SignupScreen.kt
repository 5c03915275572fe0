/*
 * Sign-up form with username, email, password and access token fields, built from the same
 * AuthForm and LoginStateMessage as the login screen. Entries stay in local state until the button
 * hands all four to AuthViewModel.signup. Progress and errors come back through the view model's
 * loginState, the same flow the login screen reads.
 */
package dev.zxq5.chatapp.android.feature.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation

import dev.zxq5.chatapp.android.model.LoginState

@Composable
fun SignupScreen(viewModel: AuthViewModel, onBackToLogin: () -> Unit) {
    val loginState by viewModel.loginState.collectAsState()
    var username by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Not masked, unlike the password field.
    var accessToken by remember { mutableStateOf("") }

    AuthForm {
        OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("username") }, singleLine = true)
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("email") }, singleLine = true)
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("password") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
        OutlinedTextField(accessToken, { accessToken = it }, Modifier.fillMaxWidth(), label = { Text("access token") }, singleLine = true)
        LoginStateMessage(loginState)
        Button(
            { viewModel.signup(username, email, password, accessToken) },
            Modifier.fillMaxWidth(),
            enabled = loginState !is LoginState.Loading && username.isNotBlank() && email.isNotBlank() && password.isNotEmpty() && accessToken.isNotBlank(),
        ) {
            Text("sign up")
        }
        // Goes back to the login form through the caller's callback. This screen keeps no
        // navigation state of its own.
        TextButton(onBackToLogin, content = SignupScreenSlots.loginLink)
    }
}
