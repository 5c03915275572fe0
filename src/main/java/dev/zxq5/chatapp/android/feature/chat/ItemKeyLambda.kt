package dev.zxq5.chatapp.android.feature.chat

import dev.zxq5.chatapp.android.api.model.Message

/** Key lambda for LazyListScope.items – maps an index to the key of the item at that index */
class ItemKeyLambda(
    private val key: (Message) -> Any,
    private val items: List<Message>,
) : (Int) -> Any {
    /**
     * Index must lie within items, otherwise IndexOutOfBoundsException is thrown.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
