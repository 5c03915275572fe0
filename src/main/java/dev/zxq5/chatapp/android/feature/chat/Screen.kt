package dev.zxq5.chatapp.android.feature.chat

/**
 * Available navigation destinations / screens.
 *
 * [CHAT]     – Main chat screen.
 * [SETTINGS] – Settings screen.
 */
enum class Screen {
    /**
     * Starting screen held by ChatViewModel when it is created.
     */
    CHAT,
    SETTINGS,
}
