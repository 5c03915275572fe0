package dev.zxq5.chatapp.android.feature.chat

/**
 * Lambda that returns null for any item.
 */
object DefaultNullLambda : (Any?) -> Nothing? {
    /**
     * Nothing? admits only null, so this fits any nullable result type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
