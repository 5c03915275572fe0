package dev.zxq5.chatapp.android.feature.auth

/**
 * Token scopes.
 *
 * - [FULL]           – Full access.
 * - [TOTP_PENDING]   – Token still awaiting TOTP verification.
 */
object TokenScope {
    /** Full token. */
    const val FULL = "full"

    /** Temporary token until the TOTP code has been verified. */
    const val TOTP_PENDING = "totp_pending"
}
