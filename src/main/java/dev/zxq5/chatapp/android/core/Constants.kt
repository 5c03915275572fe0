/*
 * Shared connection settings: the server base URL and the stream retry pause.
 */
package dev.zxq5.chatapp.android.core

const val BASE_URL = "https://chat-server.example:8000"

/** Pause before a failed message stream is opened again. */
const val STREAM_RETRY_DELAY_MS = 2_000L
