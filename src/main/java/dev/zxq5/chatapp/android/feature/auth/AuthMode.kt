package dev.zxq5.chatapp.android.feature.auth

/** Which auth form is shown: login or signup. */
enum class AuthMode { LOGIN, SIGNUP }
