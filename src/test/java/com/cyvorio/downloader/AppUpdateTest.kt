/*
 * Tests the update check, manifest parsing, download validation and the update dialog under
 * Robolectric, against a local HTTPS server. The server builds its manifest answer from a mutable
 * string and serves an APK zip built in memory, so a test can swap the manifest before it acts. A
 * generated certificate for the update host goes into a PKCS12 store that the JVM is told to
 * trust. The shadow package manager gets matching signer and archive info, so each check passes or
 * fails depending on what those shadows report. The screen tests launch MainActivity and poll for
 * the activities it starts.
 */
package com.cyvorio.downloader

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class AppUpdateTest {
    /**
     * An empty rule, since each screen test launches MainActivity itself through ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val host = Host()
    private val app = host.app
    private val packages = shadowOf(app.packageManager)
    private val apk = buildApk()
    /**
     * Read by the dispatcher on every request, so reassigning it changes what the next check sees;
     * version code 2 is offered, while 1 is not.
     */
    private var manifest = manifest(2, apk)
    private val server = MockWebServer().apply {
        // Touching certificate here runs its lazy setup, which makes the JVM trust it, on the
        // first test instance.
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/android_version_auto_update.json" -> MockResponse().setBody(manifest)
                "/app.apk" -> MockResponse().setBody(Buffer().write(apk))
                else -> MockResponse().setResponseCode(404)
            }
        }
        // Port 443 matches the manifest's https URL, which names no port.
        start(InetAddress.getByName("127.0.0.1"), 443)
    }

    init {
        // FileProvider keeps each authority's folders in a static cache; every test has its own app folder.
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // The installed app's signer is set to the same bytes as the archive registered next, so
        // signer checks pass unless a test registers another.
        packages.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(byteArrayOf(1, 2, 3)))
        registerArchive(byteArrayOf(1, 2, 3))
    }

    @After
    fun stop() = server.shutdown()

    /**
     * A zip with only a manifest entry; its bytes feed the server and the manifest's checksum and
     * size. The package info a device would read comes from registerArchive instead.
     */
    private fun buildApk(): ByteArray = Buffer().also { buffer ->
        ZipOutputStream(buffer.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
            zip.write("<manifest package=\"com.cyvorio.downloader\" android:versionCode=\"2\"/>".toByteArray())
            zip.closeEntry()
        }
    }.readByteArray()

    /**
     * extra is spliced in before platforms and must end with a comma; sha256 and size default to
     * the real APK's values.
     */
    private fun manifest(code: Int, apk: ByteArray, sha256: String = sha256(apk), extra: String = "") =
        """{"version_code":$code,"version":"2.0","package_name":"com.cyvorio.downloader","message":"A faster downloader","notes":"Fixes",$extra
           "platforms":{"android-universal":{"url":"https://files.updates.example/app.apk","sha256":"$sha256","size":${apk.size}}}}"""

    /**
     * Lowercase hex, two digits per byte, 64 characters in all.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** What a device reads from the downloaded archive: package, version and signer. */
    private fun registerArchive(signer: ByteArray) {
        // The info is tied to this path in the cache folder, so it applies only to the archive
        // read from there.
        packages.setPackageArchiveInfo(File(app.cacheDir, "updates/download.part.apk").absolutePath, PackageInfo().apply {
            packageName = "com.cyvorio.downloader"; versionName = "2.0"; longVersionCode = 2; signatures = arrayOf(Signature(signer))
        })
    }

    @Test
    fun checkOffersANewerVersionOnly() = runBlocking {
        val offered = AppUpdater(app).check()!!
        assertEquals(listOf("2.0", "https://files.updates.example/app.apk", false), listOf(offered.version, offered.url, offered.required))
        manifest = manifest(1, apk)
        assertNull(AppUpdater(app).check())
    }

    @Test
    fun parseRefusesUpdatesThatDoNotFit() {
        // Installed version code 1, x86_64 only and SDK 35; each case below changes one field of a
        // valid manifest.
        fun parse(json: String, abis: List<String> = listOf("x86_64"), sdk: Int = 35) = parseAndroidUpdate(json, 1, abis, sdk)
        val good = manifest(2, apk)
        assertThrows(IllegalArgumentException::class.java) { parse(good.replace("com.cyvorio.downloader", "com.other")) }
        assertThrows(IllegalArgumentException::class.java) { parse(good.replace("https://files", "http://files")) }
        assertThrows(IllegalArgumentException::class.java) { parse(manifest(2, apk, sha256 = "abc")) }
        assertThrows(IllegalArgumentException::class.java) { parse(good.replace("\"size\":${apk.size}", "\"size\":0")) }
        // min_sdk 36 is above the SDK 35 passed in.
        assertThrows(IllegalArgumentException::class.java) { parse(manifest(2, apk, extra = "\"min_sdk\":36,")) }
        // With only an ARM platform listed and x86_64 as the ABI, parsing throws
        // IllegalStateException rather than IllegalArgumentException.
        assertThrows(IllegalStateException::class.java) { parse(good.replace("android-universal", "android-armeabi-v7a")) }
        // The string "1" counts as required.
        assertTrue(parse(manifest(2, apk, extra = "\"required\":\"1\","))!!.required)
    }

    @Test
    fun downloadRefusesAWrongSizeOrChecksumAndValidateAWrongSigner() = runBlocking {
        val updater = AppUpdater(app)
        val offered = updater.check()!!
        assertThrows(IllegalArgumentException::class.java) { runBlocking { updater.download(offered.copy(size = offered.size + 1)) { _, _ -> } } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { updater.download(offered.copy(sha256 = "0".repeat(64))) { _, _ -> } } }

        // Signer 9 differs from the installed signer's bytes, so the download is refused.
        registerArchive(byteArrayOf(9))
        assertThrows(UpdateSigningKeyMismatch::class.java) { runBlocking { updater.download(offered) { _, _ -> } } }

        registerArchive(byteArrayOf(1, 2, 3))
        val file = updater.download(offered) { _, _ -> }
        assertTrue(file.readBytes().contentEquals(apk))
    }

    private lateinit var screen: ActivityScenario<MainActivity>

    private fun openScreen() = ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_MAIN).setClass(app, MainActivity::class.java)).also { screen = it }

    /**
     * Polls every 100 ms for up to 15 s, peeking on the activity's thread; on timeout it returns
     * quietly, and the caller's next read gets null.
     */
    private fun awaitStartedActivity() {
        val end = System.currentTimeMillis() + 15_000
        var started = false
        while (!started && System.currentTimeMillis() < end) {
            Thread.sleep(100)
            screen.onActivity { started = shadowOf(app).peekNextStartedActivity() != null }
        }
    }


    @Test
    fun theScreenDownloadsAnOfferedUpdateAndStartsTheInstaller() {
        packages.setCanRequestPackageInstalls(true)
        openScreen()
        compose.shows("Update available: v2.0")
        compose.onNodeWithText("Download update").performClick()

        awaitStartedActivity()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer receives a content URI from the updates provider rather than a file path.
        assertEquals("com.cyvorio.downloader.updates", install.data!!.authority)
    }

    @Test
    fun withoutInstallAccessThePermissionComesFirst() {
        packages.setCanRequestPackageInstalls(false)
        openScreen()
        compose.shows("Update available: v2.0")
        compose.onNodeWithText("Download update").performClick()

        awaitStartedActivity()
        val permission = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.action)

        packages.setCanRequestPackageInstalls(true)
        // Result code 0 is a cancel, yet the installer still starts, because the callback checks
        // only canInstall.
        screen.onActivity { shadowOf(it).receiveResult(permission, 0, null) }
        awaitStartedActivity()
        assertEquals("application/vnd.android.package-archive", shadowOf(app).nextStartedActivity.type)
    }

    @Test
    fun aBadChecksumShowsItsMessageWithDetailsAndRetry() {
        // An all-zero checksum cannot match the APK's, so the download fails; the dialog shows the
        // message, then the exception type with Details, and offers Retry.
        manifest = manifest(2, apk, sha256 = "0".repeat(64))
        openScreen()
        compose.shows("Update available: v2.0")
        compose.onNodeWithText("Download update").performClick()

        compose.shows("APK checksum verification failed. Download the update again.")
        compose.onNodeWithText("Details").performClick()
        compose.shows("java.lang.IllegalArgumentException: APK checksum verification failed. Download the update again.")
        compose.onNodeWithText("Retry").assertExists()
    }

    companion object {
        /** The update server's certificate, which the test JVM's trust store holds. */
        val certificate: HeldCertificate by lazy {
            // Built on first access, which happens in the server setup before any request. The
            // certificate is valid for the update host name, and the trust store properties point
            // the JVM at it.
            HeldCertificate.Builder().addSubjectAlternativeName("files.updates.example").build().also { certificate ->
                val store = File("target/update-trust.p12")
                KeyStore.getInstance("PKCS12").apply {
                    load(null, null)
                    setCertificateEntry("updates", certificate.certificate)
                    store.outputStream().use { store(it, "secret".toCharArray()) }
                }
                System.setProperty("javax.net.ssl.trustStore", store.absolutePath)
                System.setProperty("javax.net.ssl.trustStorePassword", "secret")
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            }
        }
    }
}
