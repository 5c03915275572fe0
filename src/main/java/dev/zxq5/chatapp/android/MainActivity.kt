/*
 * Hosts the whole UI. It pulls three repositories from the application object, wraps each in a
 * view model scoped to this activity, and picks a screen from the auth state and the chat view
 * model's current screen. Changes in auth state start or stop MessageStreamService. A "channel_id"
 * extra opens a channel both at launch and when an intent arrives later. Resume and pause keep a
 * shared foreground flag on ChatApplication.AppState up to date.
 */
package dev.zxq5.chatapp.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.zxq5.chatapp.android.core.service.MessageStreamService
import dev.zxq5.chatapp.android.data.repository.AuthState
import dev.zxq5.chatapp.android.feature.auth.AuthScreen
import dev.zxq5.chatapp.android.feature.auth.AuthViewModel
import dev.zxq5.chatapp.android.feature.chat.ChatScreen
import dev.zxq5.chatapp.android.feature.chat.ChatViewModel
import dev.zxq5.chatapp.android.feature.chat.Screen
import dev.zxq5.chatapp.android.feature.settings.SettingsScreen
import dev.zxq5.chatapp.android.feature.settings.SettingsViewModel
import dev.zxq5.chatapp.android.ui.theme.ChatappTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The `as` cast throws ClassCastException unless the manifest's application class is
        // ChatApplication.
        val app = application as ChatApplication
        val authRepo = app.authRepository
        val chatRepo = app.chatRepository
        val settingsRepo = app.settingsRepository

        enableEdgeToEdge()
        setContent {
            ChatappTheme {
                // viewModel() returns the instance held in this activity's ViewModelStore, so
                // recompositions and configuration changes reuse it. The factory runs only on
                // first creation.
                val authViewModel: AuthViewModel = viewModel(factory = ViewModelFactory(authRepo))
                val chatViewModel: ChatViewModel = viewModel(factory = ViewModelFactory(chatRepo))
                val settingsViewModel: SettingsViewModel = viewModel(factory = ViewModelFactory(settingsRepo))

                // collectAsState recomposes this content whenever authState or currentScreen
                // emits, which drives both the effects and the screen choice below.
                val authState by authViewModel.authState.collectAsState()
                val currentScreen by chatViewModel.currentScreen.collectAsState()

                // Start / stop the message stream service based on auth state.
                LaunchedEffect(authState) {
                    // The effect restarts on each new authState. AwaitingTotp falls to else and
                    // leaves the service as it is.
                    when (authState) {
                        is AuthState.Authenticated -> MessageStreamService.start(this@MainActivity)
                        is AuthState.Unauthenticated -> MessageStreamService.stop(this@MainActivity)
                        else -> {}
                    }
                }

                // Opens the channel passed in the launch intent, if any.
                LaunchedEffect(Unit) {
                    // -1 marks a missing extra. With no extra, getIntExtra yields -1, takeIf gives
                    // null and no switch happens. A real channel id of -1 would also be ignored.
                    val channelId = intent.getIntExtra("channel_id", -1).takeIf { it != -1 }
                    if (channelId != null) chatViewModel.switchChannel(channelId)
                }

                // The Scaffold's innerPadding is applied to the Box so content clears the
                // edge-to-edge system bars.
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    Box(modifier = Modifier.padding(innerPadding)) {
                        when (authState) {
                            is AuthState.Authenticated ->
                                when (currentScreen) {
                                    // Both logout callbacks call logout before clearChat. The
                                    // resulting Unauthenticated state makes the effect above stop
                                    // the service.
                                    Screen.CHAT -> ChatScreen(
                                        viewModel = chatViewModel,
                                        onOpenSettings = { chatViewModel.navigateTo(Screen.SETTINGS) },
                                        onLogout = {
                                            authViewModel.logout()
                                            chatViewModel.clearChat()
                                        },
                                    )
                                    Screen.SETTINGS -> SettingsScreen(
                                        viewModel = settingsViewModel,
                                        onBack = { chatViewModel.navigateTo(Screen.CHAT) },
                                        onLogout = {
                                            authViewModel.logout()
                                            chatViewModel.clearChat()
                                        },
                                    )
                                }
                            // Both states render AuthScreen with the same view model.
                            AuthState.AwaitingTotp,
                            AuthState.Unauthenticated ->
                                AuthScreen(authViewModel)
                        }
                    }
                }
            }
        }
    }

    // ── Foreground tracking ────────────────────────────────────────────
    // Records whether the app is currently in the foreground.

    override fun onResume() {
        super.onResume()
        // The flag is a single shared value, set true here and cleared in onPause.
        ChatApplication.AppState.inForeground = true
    }

    override fun onPause() {
        super.onPause()
        // onPause also runs when the activity stays visible but loses focus, so the flag is false
        // in that case too.
        ChatApplication.AppState.inForeground = false
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The activity's stored intent is not replaced here, so the launch-time LaunchedEffect
        // never sees this extra. This path handles it instead, with the same -1 rule.
        val channelId = intent.getIntExtra("channel_id", -1).takeIf { it != -1 }
        if (channelId != null) {
            // The chat screen's view model (the one viewModel() keeps for this activity) switches
            // to the channel and hands it on to the running service.
            ViewModelProvider(this, ViewModelFactory((application as ChatApplication).chatRepository))[ChatViewModel::class.java]
                .switchChannel(channelId)
        }
    }
}
