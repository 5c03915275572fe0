package dev.zxq5.chatapp.android.feature.chat

import dev.zxq5.chatapp.android.api.model.Message

/** Content type lambda – maps an index to the content type of the item at that index */
class ItemContentTypeLambda(
    private val contentType: (Message) -> Any?,
    private val items: List<Message>,
) : (Int) -> Any? {
    /**
     * Same index rule as ItemKeyLambda; a null content type passes through unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
