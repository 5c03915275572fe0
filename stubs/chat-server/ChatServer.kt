// Stub (stubs/): a small working replacement of the chat server at https://chat-server.example:8000,
// which can't be had here. Written from the app's AuthClient, SettingsClient and ChatClient; see README.md.
package dev.zxq5.chatapp.stubs

import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.auth0.jwt.exceptions.JWTVerificationException
import dev.samstevens.totp.code.DefaultCodeGenerator
import dev.samstevens.totp.code.DefaultCodeVerifier
import dev.samstevens.totp.qr.QrData
import dev.samstevens.totp.qr.ZxingPngQrGenerator
import dev.samstevens.totp.secret.DefaultSecretGenerator
import dev.samstevens.totp.time.SystemTimeProvider
import dev.samstevens.totp.util.Utils.getDataUriForImage
import dev.zxq5.chatapp.android.api.model.AccountDeleteRequest
import dev.zxq5.chatapp.android.api.model.DisplayNameRequest
import dev.zxq5.chatapp.android.api.model.LoginRequest
import dev.zxq5.chatapp.android.api.model.LoginResponse
import dev.zxq5.chatapp.android.api.model.Message
import dev.zxq5.chatapp.android.api.model.PasswordChangeRequest
import dev.zxq5.chatapp.android.api.model.PasswordRequest
import dev.zxq5.chatapp.android.api.model.QrResponse
import dev.zxq5.chatapp.android.api.model.SendMessage
import dev.zxq5.chatapp.android.api.model.SignupRequest
import dev.zxq5.chatapp.android.api.model.TOTPSixDigitCode
import dev.zxq5.chatapp.android.api.model.TotpDeleteRequest
import dev.zxq5.chatapp.android.api.model.TotpStatus
import dev.zxq5.chatapp.android.api.model.UsernameRequest
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.utils.io.writeStringUtf8
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import org.mindrot.jbcrypt.BCrypt
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

private const val FULL = "full"
private const val PENDING = "totp_pending"

private class User(val id: Int, var username: String, val email: String, var passwordHash: String) {
    var displayName: String? = null
    /** Set while two-factor is on. */
    var totpSecret: String? = null
    /** The secret of the last QR image, until a code from it turns two-factor on. */
    var newSecret: String? = null

    fun passwordIs(password: String) = BCrypt.checkpw(password, passwordHash)
}

/**
 * Usage: ChatServer ACCESS_TOKEN KEYSTORE PASSWORD. Sign-up needs that access token; listens with
 * TLS on 127.0.0.1:8000, with the key "chat-server" of that PKCS12 keystore (tls.sh).
 */
fun main(args: Array<String>) {
    require(args.size == 3) { "usage: ChatServer ACCESS_TOKEN KEYSTORE PASSWORD" }
    val (accessToken, keyStoreFile, password) = args
    val keyStore = KeyStore.getInstance(File(keyStoreFile), password.toCharArray())
    embeddedServer(Netty, configure = {
        sslConnector(keyStore, "chat-server", { password.toCharArray() }, { password.toCharArray() }) {
            host = "127.0.0.1"
            port = 8000
        }
    }) { chatServer(accessToken) }.start(wait = true)
}

fun Application.chatServer(accessToken: String) {
    val users = ConcurrentHashMap<Int, User>()
    val ids = AtomicInteger()
    val signing = Algorithm.HMAC256(ByteArray(32).also(SecureRandom()::nextBytes))
    val verifier = JWT.require(signing).build()
    val codes = DefaultCodeVerifier(DefaultCodeGenerator(), SystemTimeProvider())
    val streams = ConcurrentHashMap<Int, MutableSet<Channel<Message>>>()

    fun tokenFor(user: User, scope: String) = LoginResponse(
        JWT.create().withSubject(user.id.toString()).withClaim("scope", scope)
            .apply { if (scope == PENDING) withExpiresAt(Date(System.currentTimeMillis() + 5 * 60_000)) }
            .sign(signing),
    )

    fun codeIsValid(secret: String?, code: String?) = secret != null && code != null && codes.isValidCode(secret, code)

    fun usernameFree(name: String) = users.values.none { it.username == name }

    /** The user of the bearer token, when its signature, expiry and scope are right and the user still exists. */
    fun ApplicationCall.user(scope: String): User? {
        val token = request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ") ?: return null
        val jwt = try { verifier.verify(token) } catch (e: JWTVerificationException) { return null }
        return if (jwt.getClaim("scope").asString() == scope) users[jwt.subject.toInt()] else null
    }

    /** A route for signed-in users: 401 without a valid token of the scope. */
    fun Route.signedIn(method: HttpMethod, path: String, scope: String = FULL, body: suspend RoutingContext.(User) -> Unit) =
        route(path, method) { handle { call.user(scope)?.let { body(it) } ?: call.respond(HttpStatusCode.Unauthorized) } }

    install(ContentNegotiation) { json() }
    routing {
        post("/api/signup") {
            val req = call.receive<SignupRequest>()
            if (req.access_token != accessToken) return@post call.respond(HttpStatusCode.Unauthorized)
            val hash = BCrypt.hashpw(req.password, BCrypt.gensalt())
            val user = synchronized(users) {
                if (usernameFree(req.username)) User(ids.incrementAndGet(), req.username, req.email, hash).also { users[it.id] = it } else null
            } ?: return@post call.respond(HttpStatusCode.Conflict)
            call.respond(tokenFor(user, FULL))
        }
        post("/api/login") {
            val req = call.receive<LoginRequest>()
            val user = users.values.find { it.username == req.username && it.passwordIs(req.password) }
                ?: return@post call.respond(HttpStatusCode.Unauthorized)
            call.respond(tokenFor(user, if (user.totpSecret != null) PENDING else FULL))
        }
        signedIn(HttpMethod.Post, "/api/totp/verify", PENDING) { user ->
            if (!codeIsValid(user.totpSecret, call.receive<TOTPSixDigitCode>().code)) return@signedIn call.respond(HttpStatusCode.Unauthorized)
            call.respond(tokenFor(user, FULL))
        }

        signedIn(HttpMethod.Post, "/api/totp.jpg") { user ->
            if (!user.passwordIs(call.receive<PasswordRequest>().password)) return@signedIn call.respond(HttpStatusCode.Unauthorized)
            val secret = DefaultSecretGenerator().generate().also { user.newSecret = it }
            val uri = QrData.Builder().label(user.username).secret(secret).issuer("chatapp").build()
            call.respond(QrResponse(getDataUriForImage(ZxingPngQrGenerator().generate(uri), "image/png")))
        }
        signedIn(HttpMethod.Post, "/api/totp") { user ->
            if (!codeIsValid(user.newSecret, call.receive<TOTPSixDigitCode>().code)) return@signedIn call.respond(HttpStatusCode.BadRequest)
            user.totpSecret = user.newSecret
            user.newSecret = null
            call.respond(HttpStatusCode.OK)
        }
        signedIn(HttpMethod.Get, "/api/totp/status") { user ->
            call.respond(if (user.totpSecret != null) TotpStatus.ENABLED else TotpStatus.DISABLED)
        }
        signedIn(HttpMethod.Delete, "/api/totp") { user ->
            val req = call.receive<TotpDeleteRequest>()
            if (!user.passwordIs(req.password) || !codeIsValid(user.totpSecret, req.totp_code)) return@signedIn call.respond(HttpStatusCode.Unauthorized)
            user.totpSecret = null
            call.respond(HttpStatusCode.OK)
        }

        signedIn(HttpMethod.Post, "/api/settings/password") { user ->
            val req = call.receive<PasswordChangeRequest>()
            if (!user.passwordIs(req.old_password)) return@signedIn call.respond(HttpStatusCode.Unauthorized)
            user.passwordHash = BCrypt.hashpw(req.new_password, BCrypt.gensalt())
            call.respond(HttpStatusCode.OK)
        }
        signedIn(HttpMethod.Patch, "/api/settings/display_name") { user ->
            user.displayName = call.receive<DisplayNameRequest>().display_name?.takeIf { it.isNotBlank() }
            call.respond(HttpStatusCode.OK)
        }
        signedIn(HttpMethod.Patch, "/api/settings/username") { user ->
            val name = call.receive<UsernameRequest>().username
            val changed = synchronized(users) {
                (name.isNotBlank() && (name == user.username || usernameFree(name))).also { if (it) user.username = name }
            }
            call.respond(if (changed) HttpStatusCode.OK else HttpStatusCode.Conflict)
        }
        signedIn(HttpMethod.Delete, "/api/settings") { user ->
            val req = call.receive<AccountDeleteRequest>()
            val codeOk = user.totpSecret == null || codeIsValid(user.totpSecret, req.totp_code)
            if (!user.passwordIs(req.password) || !codeOk) return@signedIn call.respond(HttpStatusCode.Unauthorized)
            users.remove(user.id)
            call.respond(HttpStatusCode.OK)
        }

        // A message sent to a channel goes to every open stream of that channel, under the
        // sender's current display name (the username while none is set).
        signedIn(HttpMethod.Post, "/api/channels/{id}/messages") { user ->
            val channelId = call.parameters["id"]!!.toInt()
            val sent = call.receive<SendMessage>()
            val message = Message(user.id, user.displayName ?: user.username, sent.text, sent.timestamp)
            streams[channelId]?.forEach { it.trySend(message) }
            call.respond(HttpStatusCode.OK)
        }
        // One JSON message a line while the client stays; a blank line at the start and every
        // 30 s keeps the connection open.
        signedIn(HttpMethod.Get, "/api/channels/{id}/stream") { _ ->
            val inbox = Channel<Message>(Channel.UNLIMITED)
            val listeners = streams.computeIfAbsent(call.parameters["id"]!!.toInt()) { ConcurrentHashMap.newKeySet() }
            listeners += inbox
            try {
                call.respondBytesWriter(ContentType("application", "x-ndjson")) {
                    writeStringUtf8("\n")
                    flush()
                    while (true) {
                        val message = withTimeoutOrNull(30_000) { inbox.receive() }
                        writeStringUtf8(if (message == null) "\n" else Json.encodeToString(Message.serializer(), message) + "\n")
                        flush()
                    }
                }
            } finally {
                listeners -= inbox
            }
        }
    }
}
