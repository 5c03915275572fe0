/*
 * Talks to the server's channel endpoints with a bearer token that is fixed when the client is
 * built. sendMessage posts one message and throws if the status is not 2xx. messageStream opens a
 * streaming GET and turns each non-blank line into a Message as it arrives, so collectors see
 * messages live until the server closes the body.
 */
package dev.zxq5.chatapp.android.api

import dev.zxq5.chatapp.android.api.model.Message
import dev.zxq5.chatapp.android.api.model.SendMessage
import dev.zxq5.chatapp.android.core.BASE_URL
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import io.ktor.utils.io.readUTF8Line
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json

/**
 * Channel messages: sends with a POST and receives through a long-lived response that the server
 * streams as one JSON message per line (blank lines keep the connection alive).
 */
class ChatClient(private val token: String) {
    /**
     * ignoreUnknownKeys lets the server add fields to a message without breaking decoding here.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val http = HttpClient(Android) {
        install(ContentNegotiation) {
            json(json)
        }
        install(Auth) {
            bearer {
                // The token never changes for this client, so the refresh token is left empty. A
                // new token needs a new ChatClient.
                loadTokens { BearerTokens(token, "") }
            }
        }
    }

    suspend fun sendMessage(channelId: Int, userId: Int, text: String) {
        val response = http.post("$BASE_URL/api/channels/$channelId/messages") {
            contentType(ContentType.Application.Json)
            // The timestamp is the device clock in milliseconds at the moment of sending.
            setBody(SendMessage(userId, text, System.currentTimeMillis()))
        }
        check(response.status.isSuccess()) { "Send failed (${response.status.value})" }
    }

    fun messageStream(channelId: Int): Flow<Message> = flow {
        // execute keeps the response open for the whole block, so lines can be read as the server
        // writes them. The connection closes when the block ends or the collector cancels.
        http.prepareGet("$BASE_URL/api/channels/$channelId/stream").execute { response ->
            check(response.status.isSuccess()) { "Stream failed (${response.status.value})" }
            val body = response.bodyAsChannel()
            while (true) {
                // A null line means the server ended the body, which completes the flow normally.
                // A non-2xx status or a line that can't be decoded throws to the collector
                // instead.
                val line = body.readUTF8Line() ?: break
                if (line.isNotBlank()) emit(json.decodeFromString<Message>(line))
            }
        }
    }
}
