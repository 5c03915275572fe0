/*
 * Models whether TOTP is on as a two-value enum that is stored as a plain JSON string. The
 * annotation points serialization at the companion object, so ENABLED is written as "enabled" and
 * DISABLED as "disabled".
 */
package dev.zxq5.chatapp.android.api.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = TotpStatus.TotpStatusSerializer::class)
enum class TotpStatus {
    ENABLED,
    DISABLED;

    val isEnabled: Boolean get() = this == ENABLED

    // Encodes the status as its lowercase name and decodes it case-insensitively by uppercasing.
    companion object TotpStatusSerializer : KSerializer<TotpStatus> {
        override val descriptor = PrimitiveSerialDescriptor("TotpStatus", PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, value: TotpStatus) {
            encoder.encodeString(value.name.lowercase())
        }

        override fun deserialize(decoder: Decoder): TotpStatus {
            // Any string other than these two names, ignoring case, makes valueOf throw
            // IllegalArgumentException, so decoding fails.
            return TotpStatus.valueOf(decoder.decodeString().uppercase())
        }
    }
}
