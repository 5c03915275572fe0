package dev.zxq5.chatapp.android.core

const val BASE_URL = "https://chat-server.example:8000"
