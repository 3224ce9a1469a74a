/*
 * Drives MainActivity's update features end to end under Robolectric: the what's-new dialog, the
 * update check, downloading with progress and cancel, and handing the APK to a system installer.
 * Before each test, notes are marked seen up to version 4 and the catalog for versionCode 5 is
 * written to target/update-site and served over HTTPS by UpdateServer. The installed package takes
 * the built APK's signers, and system activities are registered for the installer and
 * unknown-sources settings. The helpers wait up to 20 seconds for text and, before a tap that
 * starts an operation, for the view model's scope to have no running children.
 */
package com.bravinia.clairscan.update

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bravinia.clairscan.MainActivity
import com.bravinia.clairscan.answer
import com.bravinia.clairscan.forgetEarlierTests
import com.bravinia.clairscan.host.UpdateServer
import java.io.File
import java.net.InetAddress
import kotlin.concurrent.thread
import kotlinx.coroutines.job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * What's new, update check, download and install through MainActivity, against the stand-in update
 * server serving a freshly signed APK.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateFlowTest {
    /**
     * An empty rule launches nothing; each test launches MainActivity itself through
     * ActivityScenario, so it can close and relaunch it.
     */
    @get:Rule val ui = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val pm = shadowOf(app.packageManager)
    /**
     * A relative path, resolved against the working directory; the APK built here is kept across
     * runs.
     */
    private val site = File("target/update-site")
    private val apk = File(site, "update-5.apk")
    private val server = UpdateServer(site)
    /**
     * Registered in setUp and compared with the intent the app starts; the failed-launch test
     * removes it so that start fails.
     */
    private val installer = ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart")
    private lateinit var screen: ActivityScenario<MainActivity>

    @Before fun setUp() {
        forgetEarlierTests()
        // commit writes synchronously, so the value is stored before the activity launched later
        // reads it; with the installed app at 1.0.3, 4 leaves no unseen notes.
        app.getSharedPreferences("release_notes", 0).edit().putInt("last_seen_version", 4).commit()
        // Built only when absent, so later runs reuse the same APK and key; deleting the folder
        // forces a rebuild.
        if (!apk.exists()) makeApk()
        publish()
        server.start()
        // Gives the installed package the APK's own signers, so a downloaded update passes the
        // check that compares the two signer sets.
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo =
            app.packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)!!.signingInfo
        // Makes an ACTION_VIEW of a content uri with the APK type resolve to an exported system
        // activity, as the installer does on a device.
        system(installer, IntentFilter(Intent.ACTION_VIEW, "application/vnd.android.package-archive"), "content")
        system(ComponentName("com.android.settings", "com.android.settings.ManageExternalSources"),
            IntentFilter(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES), "package")
    }

    /**
     * stop does nothing once the server is already stopped, so a test may stop it itself.
     */
    @After fun tearDown() = server.stop()

    /**
     * Lowering last_seen_version to 2 makes later notes unseen, so 1.0.3 must show and 1.0.1 must
     * not; after Continue the stored value is 4 and a relaunch shows no dialog, with notes in
     * French under the fr qualifier.
     */
    @Test @Config(qualifiers = "fr") fun whatsNewListsUnseenNotesOnce() {
        app.getSharedPreferences("release_notes", 0).edit().putInt("last_seen_version", 2).commit()
        launch(settings = false)
        sees("Version 1.0.3")
        sees("Renommez vos documents.")
        assertEquals(0, ui.onAllNodesWithText("Version 1.0.1").fetchSemanticsNodes().size)
        click("Continue", starts = false)
        assertEquals(4, app.getSharedPreferences("release_notes", 0).getInt("last_seen_version", 0))
        screen.close()
        launch(settings = false)
        assertEquals(0, ui.onAllNodesWithText("Continue").fetchSemanticsNodes().size)
    }

    /**
     * Each check rereads update.json. Code 4 equals the installed version, minSdk 99 is above the
     * SDK under test, and a lone brace is not valid JSON, which shows the verification message.
     */
    @Test fun checkShowsUpToDateErrorAndAvailableWithHistory() {
        launch()
        sees("Installed version: 1.0.3")
        publish(code = 4)
        check("Clair Scan is up to date.")
        publish(minSdk = 99)
        check("The new version does not support this device.")
        File(site, "update.json").writeText("{")
        check("The download could not be verified.")
        publish()
        check("Version 1.0.4 is available.")
        sees("Scans faster.")
        click("Show version history", starts = false)
        sees("Version 1.0.0")
        click("Hide version history", starts = false)
        assertEquals(0, ui.onAllNodesWithText("Version 1.0.0").fetchSemanticsNodes().size)
    }

    /**
     * Hash and size match the file, but the APK inside has versionCode 5 while the catalog says 6,
     * so the download is rejected with the verification message.
     */
    @Test fun downloadShowsProgressCancelsAndVerifies() {
        publish(code = 6)
        launch()
        check("Version 1.0.5 is available.")
        click("Download")
        sees("The download could not be verified.")
        publish()
        check("Version 1.0.4 is available.")
        // Frees port 443 for the stalling socket, which then answers the download in the server's
        // place.
        server.stop()
        val bytes = apk.readBytes()
        // use closes the listener at the end of the block, which ends the stalled connection.
        stalling(bytes).use {
            click("Download")
            // Half the bytes arrive before the stall; for 10001 bytes, 10001 / 2 = 5000, and 5000
            // * 100 / 10001 = 49.99, which is truncated to 49%.
            sees("${(bytes.size / 2 * 100f / bytes.size).toInt()}%")
            click("Cancel", starts = false)
        }
        sees("Download")
        server.start()
        click("Download")
        sees("Version 1.0.4 is ready to install.")
    }

    /**
     * With install permission denied, Install opens the unknown-sources settings; answering that
     * screen after granting permission must lead to the installer, with a content uri from the
     * app's FileProvider authority. A relaunch restores the ready state.
     */
    @Test fun installAsksPermissionResumesAndIsRestoredAtNextStart() {
        pm.setCanRequestPackageInstalls(false)
        launch()
        check("Version 1.0.4 is available.")
        click("Download")
        sees("Version 1.0.4 is ready to install.")
        click("Install")
        sees("Allow Clair Scan to install updates, then try again.")
        pm.setCanRequestPackageInstalls(true)
        // answer() returns the settings intent, whose data must name this package.
        screen.onActivity { assertEquals("package:com.bravinia.clairscan", it.answer().data.toString()) }
        // The installer is started some time after the resume, hence the wait.
        ui.waitUntil(20_000) { started() != null }
        val intent = started()!!
        assertEquals(installer, intent.component)
        assertEquals("com.bravinia.clairscan.updateprovider", intent.data!!.authority)
        screen.close()
        launch()
        sees("Version 1.0.4 is ready to install.")
    }

    /**
     * The downloaded file and its stored record are in place before the activity is created, so
     * the view model reaches READY without the network.
     */
    @Test fun failedInstallerLaunchShowsTheInstallerError() {
        apk.copyTo(File(app.cacheDir, "updates/update-5.apk"))
        UpdateStore(app).write(StoredUpdate(UpdateJson.decodeCatalog(catalog(), app.packageName), "update-5.apk", true))
        pm.setCanRequestPackageInstalls(true)
        // With checked activities, Robolectric makes starting an intent that resolves to nothing
        // throw ActivityNotFoundException, as a device does.
        shadowOf(app).checkActivities(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).create()
        val state = ViewModelProvider(activity.get())[UpdateViewModel::class.java].state
        ui.waitUntil(20_000) { state.value.phase == UpdatePhase.READY }
        // The installer is removed between create and start, so the launch the activity attempts
        // on start cannot resolve.
        pm.removeActivity(installer)
        activity.start()
        // The event reaches the activity through the main thread's queue.
        ui.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); state.value.phase == UpdatePhase.ERROR }
        assertEquals(UpdateError.INSTALLER_UNAVAILABLE, state.value.error)
        assertEquals("The system installer could not be opened.", ShadowToast.getTextOfLatestToast())
    }

    /**
     * The update controls are reached through the Settings button; the what's-new test passes
     * false to stay on the first screen.
     */
    private fun launch(settings: Boolean = true) {
        screen = ActivityScenario.launch(MainActivity::class.java)
        if (settings) ui.onNodeWithContentDescription("Settings").performClick()
    }

    /**
     * peek leaves the intent recorded, so answer() or a later call still sees it; this returns
     * null when nothing was started.
     */
    private fun started(): Intent? {
        var intent: Intent? = null
        screen.onActivity { intent = shadowOf(it).peekNextStartedActivityForResult()?.intent }
        return intent
    }

    private fun check(status: String) = click("Check for updates").also { sees(status) }

    /** Taps [text]; a tap that starts an update operation waits until the one before has ended. */
    private fun click(text: String, starts: Boolean = true) {
        // No child jobs means no update coroutine is running; the coordinator refuses a second
        // operation while one runs, so an earlier tap could be ignored.
        if (starts) ui.waitUntil(20_000) { updater().viewModelScope.coroutineContext.job.children.none() }
        ui.onNodeWithText(text).performClick()
    }

    private fun updater(): UpdateViewModel {
        var model: UpdateViewModel? = null
        // onActivity runs the block on the main thread before returning, so model is set by the
        // next line.
        screen.onActivity { model = ViewModelProvider(it)[UpdateViewModel::class.java] }
        return model!!
    }

    private fun sees(text: String) =
        ui.waitUntil(20_000) { ui.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Hash and size come from the built APK, so only code and minSdk vary; versionName follows as
     * 1.0.(code − 1), so code 5 gives 1.0.4.
     */
    private fun catalog(code: Int = 5, minSdk: Int = 24) = """{"schemaVersion":1,
        "packageName":"com.bravinia.clairscan","releases":[],"latest":{"versionCode":$code,"versionName":"1.0.${code - 1}",
        "publishedAt":"2025-06-02","minSdk":$minSdk,"notes":{"en":["Scans faster."],"fr":["Plus rapide."]},
        "apkUrl":"https://updates.example/update-5.apk","apkSha256":"${UpdateTrust.digest(apk.readBytes())}","apkSizeBytes":${apk.length()}}}"""

    private fun publish(code: Int = 5, minSdk: Int = 24) = File(site, "update.json").writeText(catalog(code, minSdk))

    /** A system app's exported activity handling [filter] with data [scheme], as a device has. */
    private fun system(component: ComponentName, filter: IntentFilter, scheme: String) {
        pm.addOrUpdateActivity(ActivityInfo().apply {
            packageName = component.packageName
            name = component.className
            exported = true
            applicationInfo = ApplicationInfo().apply { packageName = component.packageName; flags = ApplicationInfo.FLAG_SYSTEM }
        })
        // CATEGORY_DEFAULT is needed because implicit startActivity intents only match filters
        // that carry it; the scheme restricts matches to content or package uris.
        pm.addIntentFilterForActivity(component, filter.apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme) })
    }

    /** The APK a release build would publish: package and versionCode 5, packed by aapt, signed by apksigner. */
    private fun makeApk() {
        site.mkdirs()
        val manifest = File(site, "AndroidManifest.xml")
        manifest.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.bravinia.clairscan"
            android:versionCode="5" android:versionName="1.0.4"><uses-sdk android:minSdkVersion="24"/></manifest>""")
        // Packs only the manifest against the host's framework resources, so the APK holds no
        // code.
        run("aapt", "package", "-f", "-M", "$manifest", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "$site/unsigned.apk")
        run("keytool", "-genkeypair", "-alias", "release", "-keyalg", "RSA", "-dname", "CN=release", "-storetype", "PKCS12",
            "-keystore", "$site/release.p12", "-storepass", "changeit")
        // With v4 signing off, apksigner writes no separate .idsig file next to the APK.
        run("apksigner", "sign", "--ks", "$site/release.p12", "--ks-pass", "pass:changeit", "--v4-signing-enabled", "false",
            "--out", "$apk", "$site/unsigned.apk")
    }

    /**
     * Any nonzero exit code fails the test; inheritIO sends the tool's output to the test log.
     */
    private fun run(vararg command: String) =
        assertEquals(0, ProcessBuilder(*command).inheritIO().start().waitFor())

    /**
     * An update server that sends the headers and half of [bytes], then stalls until it is closed,
     * which ends the connection (the host's HttpsURLConnection.disconnect can't end a blocked read).
     */
    private fun stalling(bytes: ByteArray) =
        server.tls.serverSocketFactory.createServerSocket(443, 1, InetAddress.getByName("127.0.0.1")).also { listener ->
            thread {
                // Serves exactly one connection; a single read of up to 8192 bytes takes the
                // request, which is not parsed, so any path gets the same answer.
                listener.accept().use { socket ->
                    socket.getInputStream().read(ByteArray(8192))
                    socket.getOutputStream().run {
                        // Content-Length gives the full size, so after the first half the client
                        // blocks waiting for the rest.
                        write("HTTP/1.1 200 OK\r\nContent-Length: ${bytes.size}\r\n\r\n".toByteArray())
                        write(bytes, 0, bytes.size / 2)
                        flush()
                    }
                    // A second accept blocks this thread until the listener is closed; the
                    // resulting exception is swallowed, and leaving use then closes the client's
                    // socket.
                    runCatching { listener.accept() }
                }
            }
        }
}
