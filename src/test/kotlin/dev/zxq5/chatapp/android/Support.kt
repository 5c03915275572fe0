/*
 * Gives the Robolectric tests their shared set-up and actions. launch and signup first make sure
 * the chat server is reachable and that the JDK's HTTP stack can send PATCH. Compose helpers type,
 * click and wait on the app's screens. The other functions act as a second client would: they sign
 * users up, turn two-factor on and make TOTP codes from a QR image. serverUp runs once per JVM, so
 * its global changes apply to every test after the first launch or signup. Sockets from the
 * wrapped TLS factory are collected so that dropConnections can close them all at once.
 */
package dev.zxq5.chatapp.android

import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.common.HybridBinarizer
import dev.samstevens.totp.code.DefaultCodeGenerator
import dev.zxq5.chatapp.android.api.AuthClient
import dev.zxq5.chatapp.android.api.SettingsClient
import dev.zxq5.chatapp.android.core.error.ApiResult
import kotlinx.coroutines.runBlocking
import java.net.InetAddress
import java.net.Socket
import java.util.Base64
import java.util.Collections
import javax.imageio.ImageIO
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

// What the tests share: MainActivity started as the host starts it, typing into its screens, and
// what another device or an authenticator app would do against the stub chat server.

val app: ChatApplication get() = ApplicationProvider.getApplicationContext()
/**
 * Read once, when the file's class loads. The property must be set, since a null from getProperty
 * fails Kotlin's non-null check here.
 */
val accessToken: String = System.getProperty("chat.access.token")

/**
 * The stub server is started by Maven beside the tests: wait for its port once. The host's part
 * too: Android's HttpURLConnection sends PATCH (SettingsClient's display name and username), the
 * JDK's one that Robolectric runs refuses it, so the JDK's list of methods gets PATCH for TRACE.
 */
private val serverUp: Unit by lazy {
    // Reflects into the JDK's private static list of allowed methods, so the change lasts for the
    // whole JVM.
    val methods = java.net.HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
    (methods.get(null) as Array<String>).let { it[it.indexOf("TRACE").coerceAtLeast(0)] = "PATCH" }
    // Installed before any HTTPS connection is opened, since launch and signup both force serverUp
    // first; a connection opened earlier would not be tracked.
    HttpsURLConnection.setDefaultSSLSocketFactory(Connections(HttpsURLConnection.getDefaultSSLSocketFactory()))
    // Polls with a plain TCP connect every 200 ms and gives up with an IllegalStateException after
    // 60 s.
    val end = System.currentTimeMillis() + 60_000
    while (runCatching { Socket("chat-server.example", 8000).close() }.isFailure) {
        check(System.currentTimeMillis() < end) { "stub chat server not listening on chat-server.example:8000" }
        Thread.sleep(200)
    }
}

/**
 * Synchronized because sockets are added on whatever thread opens a connection. Entries leave the
 * list only in dropConnections, which holds the list's lock while iterating.
 */
private val connections = Collections.synchronizedList(mutableListOf<Socket>())

/** The host's TLS sockets, kept so that [dropConnections] can close them. */
private class Connections(val tls: SSLSocketFactory) : SSLSocketFactory() {
    override fun getDefaultCipherSuites(): Array<String> = tls.defaultCipherSuites
    override fun getSupportedCipherSuites(): Array<String> = tls.supportedCipherSuites
    // Only sockets from this no-argument overload are recorded; the other overloads go straight to
    // the wrapped factory.
    override fun createSocket(): Socket = tls.createSocket().also { connections += it }
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean) = tls.createSocket(s, host, port, autoClose)
    override fun createSocket(host: String, port: Int) = tls.createSocket(host, port)
    override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int) = tls.createSocket(host, port, local, localPort)
    override fun createSocket(host: InetAddress, port: Int) = tls.createSocket(host, port)
    override fun createSocket(host: InetAddress, port: Int, local: InetAddress, localPort: Int) = tls.createSocket(host, port, local, localPort)
}

/** What a network drop does: every open connection to the chat server fails. */
fun dropConnections() = synchronized(connections) { connections.forEach { it.close() }; connections.clear() }

/**
 * Reading serverUp forces its one-time set-up before the activity can reach the server.
 */
fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> {
    serverUp
    return ActivityScenario.launch(intent)
}

/**
 * On timeout it prints the whole semantics tree before rethrowing, so a failing test shows what
 * was on screen.
 */
fun ComposeTestRule.waitForText(text: String, timeout: Long = 20_000) = try {
    waitUntil(timeout) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) { println(onRoot().printToString()); throw e }

/** Replaces the text of the field with this label. */
fun ComposeTestRule.type(label: String, text: String) = onNodeWithText(label).performTextReplacement(text)

fun ComposeTestRule.click(text: String) = onNodeWithText(text).performClick()

/** In chat: opens the channel by its number and waits for its title. */
fun ComposeTestRule.openChannel(channel: Int) {
    type("channel number", "$channel")
    click("open")
    waitForText("channel $channel")
}

fun ComposeTestRule.sendMessage(text: String) {
    type("message", text)
    onNodeWithContentDescription("send").performClick()
}

/**
 * Gives "u" followed by the current System.nanoTime, so successive calls give different usernames.
 */
fun newName() = "u${System.nanoTime()}"

/** Signs a user up through the app's AuthClient, as another device would; returns its token. */
fun signup(name: String, password: String = "pw"): String = runBlocking {
    // Forces the one-time set-up first. The cast below throws ClassCastException on any result
    // that isn't a success, so a refused sign-up fails the test at once.
    serverUp
    (AuthClient.signup(name, "$name@example.com", password, accessToken) as ApiResult.Success).data.token
}

/** What an authenticator app does: reads the secret from the QR image and makes the current code. */
fun totpSecret(qrCode: String): String {
    // The QR code arrives as a data URI; only the part after "base64," is decoded into an image.
    val image = ImageIO.read(Base64.getDecoder().decode(qrCode.substringAfter("base64,")).inputStream())
    // PURE_BARCODE tells ZXing the image holds just the code, so it reads it without searching for
    // it.
    val uri = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(BufferedImageLuminanceSource(image))), mapOf(DecodeHintType.PURE_BARCODE to true)).text
    // Takes the base32 value of the URI's secret parameter; !! throws if the URI has none.
    return Regex("secret=([A-Z2-7]+)").find(uri)!!.groupValues[1]
}

/**
 * The counter is the number of 30-second steps since the epoch; for example, at 95_000 ms it is 3.
 * The code changes when the clock crosses a step.
 */
fun totpCode(secret: String): String = DefaultCodeGenerator().generate(secret, System.currentTimeMillis() / 30_000)

/** Turns two-factor on through the app's SettingsClient, as the user did earlier; returns the secret. */
fun enableTotp(token: String, password: String = "pw"): String = runBlocking {
    // Asks for the QR with the password, then confirms with a code made from its secret. check
    // throws if the server refuses, and the secret is returned so tests can make later codes.
    val client = SettingsClient(token)
    val secret = totpSecret((client.getTotpQr(password) as ApiResult.Success).data.qr_code)
    check(client.confirmTotp(totpCode(secret)) is ApiResult.Success)
    secret
}
