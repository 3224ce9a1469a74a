/*
 * Tests the update rules without an activity: the catalog validation in UpdateJson.decodeCatalog,
 * and the URL, digest, verified copy, identity and file checks in UpdateTrust. It also tests the
 * one-at-a-time operation handling in UpdateOperationCoordinator. fails expects an UpdateException
 * with a given UpdateError. catalog builds a valid document with latest 5 and releases 4 and 5,
 * and each rejects case breaks one thing in it.
 */
package com.bravinia.clairscan.update

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the update flow rests on: the catalog's checks, UpdateTrust's, the coordinator's. */
@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    private val pkg = "com.bravinia.clairscan"

    private fun fails(reason: UpdateError, block: () -> Unit) =
        assertEquals(reason, assertThrows(UpdateException::class.java, block).reason)

    /**
     * The hash is 64 upper-case hex characters; decoding must give it back in lower case.
     */
    private fun release(code: Int) = JSONObject("""{"versionCode":$code,"versionName":"1.0.$code","publishedAt":
        "2025-06-02T10:00:00Z","minSdk":24,"notes":{"en":["New"],"fr":["Nouveau"]},"apkUrl":"https://updates.example/a.apk",
        "apkSha256":"${"AB".repeat(32)}","apkSizeBytes":10}""")

    private fun catalog(change: JSONObject.() -> Unit = {}) = JSONObject().put("schemaVersion", 1).put("packageName", pkg)
        .put("latest", release(5)).put("releases", JSONArray().put(release(4)).put(release(5))).apply(change).toString()

    private fun rejects(change: JSONObject.() -> Unit) =
        fails(UpdateError.INVALID_MANIFEST) { UpdateJson.decodeCatalog(catalog(change), pkg) }

    private val JSONObject.latest get() = getJSONObject("latest")

    @Test fun catalogChecks() {
        val decoded = UpdateJson.decodeCatalog(catalog(), pkg)
        // Releases are listed as 4 then 5 but come back newest first.
        assertEquals(listOf(5L, 4L), decoded.releases.map { it.versionCode })
        assertEquals("ab".repeat(32), decoded.latest.apk!!.sha256)
        rejects { put("packageName", "com.other") }
        rejects { put("schemaVersion", 2) }
        // Adding 6 puts a release above latest, and a second 4 duplicates a versionCode. A minSdk
        // of 26 on the listed 5 disagrees with latest's 24.
        rejects { getJSONArray("releases").put(release(6)) }
        rejects { getJSONArray("releases").put(release(4)) }
        rejects { getJSONArray("releases").getJSONObject(1).put("minSdk", 26) }
        // latest must keep a complete APK entry: both a missing hash and a missing URL, hash and
        // size are rejected.
        rejects { latest.remove("apkSha256") }
        rejects { latest.remove("apkUrl"); latest.remove("apkSha256"); latest.remove("apkSizeBytes") }
        rejects { latest.put("apkSha256", "g".repeat(64)) }
        // One byte over 268_435_456, which is 256 MiB.
        rejects { latest.put("apkSizeBytes", 268_435_457) }
        // versionCode must be an integer and minSdk a number rather than a string. publishedAt
        // must be a valid date with no trailing space, and notes may not contain control
        // characters.
        rejects { latest.put("versionCode", 5.5) }
        rejects { latest.put("minSdk", "24") }
        rejects { latest.put("publishedAt", "2025-13-02") }
        rejects { latest.put("publishedAt", "2025-06-02 ") }
        rejects { latest.getJSONObject("notes").put("en", JSONArray().put("a\u0007")) }
        // A plain http URL gives UNSAFE_URL, not INVALID_MANIFEST.
        fails(UpdateError.UNSAFE_URL) { UpdateJson.decodeCatalog(catalog { latest.put("apkUrl", "http://updates.example/a.apk") }, pkg) }
    }

    @Test fun trustRules() {
        fails(UpdateError.UNSAFE_URL) { UpdateTrust.validateUrl("http://updates.example/a.apk") }
        // Rejects an https URL with an empty host and one with a space in the host.
        fails(UpdateError.UNSAFE_URL) { UpdateTrust.validateUrl("https:///a.apk") }
        fails(UpdateError.UNSAFE_URL) { UpdateTrust.validateUrl("https://updates example/") }
        // The standard SHA-256 test vector for "abc", in lower-case hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", UpdateTrust.digest("abc".toByteArray()))

        val bytes = "0123456789".toByteArray()
        val apk = UpdateApk("https://updates.example/a.apk", UpdateTrust.digest(bytes), 10)
        val copy = ByteArrayOutputStream()
        val seen = mutableListOf<Long>()
        // Progress is reported as the running byte count; ten bytes give a single report of 10.
        UpdateTrust.copyVerified(bytes.inputStream(), copy, apk, {}) { seen += it }
        assertEquals(listOf(10L), seen)
        assertEquals("0123456789", copy.toString())
        val longer = ByteArrayOutputStream()
        // An 11th byte fails with nothing written, so longer stays empty. Nine bytes are too few,
        // and ten bytes with a changed last byte pass the size check but fail the hash.
        fails(UpdateError.SIZE_MISMATCH) { UpdateTrust.copyVerified("0123456789A".byteInputStream(), longer, apk, {}) {} }
        assertEquals(0, longer.size())
        fails(UpdateError.SIZE_MISMATCH) { UpdateTrust.copyVerified("012345678".byteInputStream(), null, apk, {}) {} }
        fails(UpdateError.HASH_MISMATCH) { UpdateTrust.copyVerified("0123456780".byteInputStream(), null, apk, {}) {} }

        val release = UpdateRelease(5, "1.0.4", "2025-06-02", 24, ReleaseNotes(), apk)
        val installed = ApkIdentity(pkg, 4, "1.0.3", 24, setOf("a"))
        val candidate = ApkIdentity(pkg, 5, "1.0.4", 21, setOf("a"))
        // Accepts a candidate with matching package, versionCode and versionName, a minSdk (21)
        // not above the device SDK (24), and the installed app's signers. The installed
        // versionCode must be below the release's, and empty signer sets never match.
        UpdateTrust.verifyIdentity(release, installed, candidate, 24)
        fails(UpdateError.WRONG_PACKAGE) { UpdateTrust.verifyIdentity(release, installed, candidate.copy(packageName = "x"), 24) }
        fails(UpdateError.WRONG_VERSION) { UpdateTrust.verifyIdentity(release, installed, candidate.copy(versionCode = 6), 24) }
        fails(UpdateError.WRONG_VERSION) { UpdateTrust.verifyIdentity(release, installed, candidate.copy(versionName = "1.0.5"), 24) }
        fails(UpdateError.WRONG_VERSION) { UpdateTrust.verifyIdentity(release, installed.copy(versionCode = 5), candidate, 24) }
        fails(UpdateError.INCOMPATIBLE) { UpdateTrust.verifyIdentity(release, installed, candidate.copy(minSdk = 26), 24) }
        fails(UpdateError.UNTRUSTED_SIGNATURE) { UpdateTrust.verifyIdentity(release, installed, candidate.copy(signerDigests = setOf("b")), 24) }
        fails(UpdateError.UNTRUSTED_SIGNATURE) {
            UpdateTrust.verifyIdentity(release, installed.copy(signerDigests = emptySet()), candidate.copy(signerDigests = emptySet()), 24)
        }

        val downloads = Files.createTempDirectory("updates").toFile()
        // For release 5 the expected name is update-5.apk, so update-4.apk is refused; so is a
        // symbolic link at the right name that points elsewhere.
        assertEquals(downloads.resolve("update-5.apk"), UpdateTrust.resolveDownloadedFile(downloads, "update-5.apk", release))
        fails(UpdateError.INVALID_APK) { UpdateTrust.resolveDownloadedFile(downloads, "update-4.apk", release) }
        Files.createSymbolicLink(downloads.resolve("update-5.apk").toPath(), Files.createTempFile("elsewhere", ".apk"))
        fails(UpdateError.INVALID_APK) { UpdateTrust.resolveDownloadedFile(downloads, "update-5.apk", release) }
    }

    @Test fun coordinatorRunsOneOperationAndKeepsOneFollowUp() {
        val ran = mutableListOf<String>()
        // Unconfined runs each launched block at once on the calling thread until it first
        // suspends, so ran changes synchronously and can be asserted right after complete.
        val coordinator = UpdateOperationCoordinator(CoroutineScope(Job()), Dispatchers.Unconfined, { ran += "resume" }, { ran += "failure" })
        var gate = CompletableDeferred<Unit>()
        // launch returns true when the block starts and false while another runs; a refused block
        // never runs.
        assertTrue(coordinator.launch { gate.await() })
        assertFalse(coordinator.launch { ran += "second" })
        // Two resume requests during one operation collapse into a single follow-up, which runs
        // when the operation ends.
        coordinator.requestResume()
        coordinator.requestResume()
        gate.complete(Unit)
        assertEquals(listOf("resume"), ran)

        gate = CompletableDeferred()
        coordinator.launch { gate.await() }
        // With both a resume and a launch failure requested, only the failure follow-up runs, so
        // one follow-up is kept.
        coordinator.requestResume()
        coordinator.reportLaunchFailure()
        gate.complete(Unit)
        assertEquals(listOf("resume", "failure"), ran)

        coordinator.launch { awaitCancellation() }
        coordinator.reportLaunchFailure()
        // Cancelling drops the pending follow-up, so neither runs, and a new operation is accepted
        // straight after.
        coordinator.cancel()
        assertEquals(listOf("resume", "failure"), ran)
        assertTrue(coordinator.launch { ran += "after" })
        assertEquals(listOf("resume", "failure", "after"), ran)
    }
}
