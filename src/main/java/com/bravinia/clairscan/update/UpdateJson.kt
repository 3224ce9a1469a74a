/*
 * Parses and writes the update manifest and the stored update record as JSON, rejecting any input
 * outside a strict shape by throwing UpdateException with INVALID_MANIFEST. Every decoder runs
 * inside parse, which caps the UTF-8 size and converts JSONException to that same error. Root
 * checks on schema version and package name come before any release is decoded. decodeRelease
 * bounds each field and checks the date and the optional APK triple, and decodeCatalog also
 * requires the history to agree with the latest entry. The encoders write the same keys the
 * decoders read, so decodeStored can read back the text encodeStored produced.
 */
package com.bravinia.clairscan.update

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object UpdateJson {
    private const val SCHEMA_VERSION = 1

    fun decodeCatalog(text: String, expectedPackage: String): UpdateCatalog = parse(text) { root ->
        root.validateRoot(expectedPackage)
        val latest = decodeRelease(root.getJSONObject("latest"), requireApk = true)
        val releases = decodeReleases(root.getJSONArray("releases"))
        // The history may not hold anything newer than latest; with latest at 12, a release at 13
        // rejects the whole catalog.
        if (releases.any { it.versionCode > latest.versionCode }) invalid()
        // If latest also appears in the history, its fields must match; the history copy may omit
        // its APK, but if it has one, that APK must equal latest's.
        releases.firstOrNull { it.versionCode == latest.versionCode }?.let { latestInHistory ->
            if (
                latestInHistory.versionName != latest.versionName ||
                latestInHistory.minSdk != latest.minSdk ||
                latestInHistory.publishedAt != latest.publishedAt ||
                latestInHistory.notes != latest.notes ||
                latestInHistory.apk != null && latestInHistory.apk != latest.apk
            ) invalid()
        }
        UpdateCatalog(expectedPackage, latest, releases)
    }

    /**
     * Same root checks as the catalog, but no latest object is required.
     */
    fun decodeHistory(text: String, expectedPackage: String): List<UpdateRelease> = parse(text) { root ->
        root.validateRoot(expectedPackage)
        decodeReleases(root.getJSONArray("releases"))
    }

    fun encodeCatalog(catalog: UpdateCatalog): JSONObject = JSONObject()
        .put("schemaVersion", SCHEMA_VERSION)
        .put("packageName", catalog.packageName)
        .put("latest", catalog.latest.toJson())
        .put("releases", JSONArray(catalog.releases.map { it.toJson() }))

    /**
     * The JSON null keeps the key present; on reading, isNull treats a missing key and a null
     * value alike as no downloaded file.
     */
    fun encodeStored(record: StoredUpdate): String = JSONObject()
        .put("recordVersion", SCHEMA_VERSION)
        .put("catalog", encodeCatalog(record.catalog))
        .put("downloadedFileName", record.downloadedFileName ?: JSONObject.NULL)
        .put("awaitingInstallPermission", record.awaitingInstallPermission)
        .toString()

    fun decodeStored(text: String, expectedPackage: String): StoredUpdate = parse(text) { root ->
        if (root.integer("recordVersion") != SCHEMA_VERSION.toLong()) invalid()
        // The nested catalog is turned back into text so it goes through parse and every catalog
        // check again, including the size cap.
        val catalog = decodeCatalog(root.getJSONObject("catalog").toString(), expectedPackage)
        StoredUpdate(
            catalog = catalog,
            downloadedFileName = if (root.isNull("downloadedFileName")) {
                null
            } else {
                root.string("downloadedFileName", 160)
            },
            awaitingInstallPermission = root.get("awaitingInstallPermission") as? Boolean
                ?: invalid(),
        )
    }

    private fun JSONObject.validateRoot(expectedPackage: String) {
        if (
            integer("schemaVersion") != SCHEMA_VERSION.toLong() ||
            string("packageName", 180) != expectedPackage
        ) invalid()
    }

    private fun decodeReleases(array: JSONArray): List<UpdateRelease> {
        // At most 300 entries are accepted.
        if (array.length() > 300) invalid()
        val releases = (0 until array.length()).map { index ->
            decodeRelease(array.getJSONObject(index), requireApk = false)
        }
        // A duplicate versionCode shrinks the set below the list size, which rejects the array.
        releases
            .map { it.versionCode }
            .toSet()
            .takeIf { it.size == releases.size } ?: invalid()
        // Callers get releases newest first, whatever order the JSON had.
        return releases.sortedByDescending { it.versionCode }
    }

    private fun decodeRelease(root: JSONObject, requireApk: Boolean): UpdateRelease {
        val versionCode = root.integer("versionCode")
        val minSdk = root.integer("minSdk")
        // versionCode must be positive and minSdk within 1 to 1000, which also lets the later
        // toInt conversion keep its value.
        if (versionCode <= 0 || minSdk !in 1..1_000) invalid()
        val versionName = root.string("versionName", 80)
        val publishedAt = root.string("publishedAt", 40)
        validateDate(publishedAt)
        val notesRoot = root.getJSONObject("notes")
        val notes = ReleaseNotes(
            en = strings(notesRoot.getJSONArray("en")),
            fr = strings(notesRoot.getJSONArray("fr")),
        )
        val apkKeys = listOf("apkUrl", "apkSha256", "apkSizeBytes")
        // A key that is present with a null value counts as absent.
        val apkFields = apkKeys.count { root.has(it) && !root.isNull(it) }
        // The three APK keys come all together or not at all, and the latest release must have all
        // three; for example, a URL and hash without a size gives a count of 2 and fails.
        if (apkFields != 0 && apkFields != apkKeys.size || requireApk && apkFields != apkKeys.size) {
            invalid()
        }
        val apk = if (apkFields == apkKeys.size) {
            val url = root.string("apkUrl", 2_048)
            UpdateTrust.validateUrl(url)
            // Lowercased before the hex check, so uppercase hashes are accepted and stored in
            // lowercase.
            val sha256 = root.string("apkSha256", 64).lowercase()
            val sizeBytes = root.integer("apkSizeBytes")
            // The size must be between 1 byte and 268,435,456 bytes (256 MiB).
            if (!sha256.matches(Regex("[0-9a-f]{64}")) || sizeBytes !in 1L..268_435_456L) {
                invalid()
            }
            UpdateApk(
                url = url,
                sha256 = sha256,
                sizeBytes = sizeBytes,
            )
        } else {
            null
        }
        return UpdateRelease(
            versionCode = versionCode,
            versionName = versionName,
            publishedAt = publishedAt,
            minSdk = minSdk.toInt(),
            notes = notes,
            apk = apk,
        )
    }

    private fun UpdateRelease.toJson(): JSONObject = JSONObject()
        .put("versionCode", versionCode)
        .put("versionName", versionName)
        .put("publishedAt", publishedAt)
        .put("minSdk", minSdk)
        .put(
            "notes",
            JSONObject()
                .put("en", JSONArray(notes.en))
                .put("fr", JSONArray(notes.fr)),
        )
        .apply {
            // A release without an APK writes none of the three keys, which matches the decoder's
            // all-or-none rule.
            apk?.let { artifact ->
                put("apkUrl", artifact.url)
                    .put("apkSha256", artifact.sha256)
                    .put("apkSizeBytes", artifact.sizeBytes)
            }
        }

    /**
     * Allows up to 50 non-blank lines of at most 2,000 characters each; newline and tab are the
     * only control characters accepted.
     */
    private fun strings(array: JSONArray): List<String> {
        if (array.length() > 50) invalid()
        return (0 until array.length()).map { index ->
            (array.get(index) as? String)?.takeIf {
                it.isNotBlank() && it.length <= 2_000 && it.all { character ->
                    character >= ' ' || character == '\n' || character == '\t'
                }
            } ?: invalid()
        }
    }

    /**
     * Only values org.json parsed as Int or Long pass; a decimal such as 3.0 or a quoted number is
     * rejected.
     */
    private fun JSONObject.integer(key: String): Long = when (val value = get(key)) {
        is Int, is Long -> (value as Number).toLong()
        else -> invalid()
    }

    /**
     * Unlike note lines, these strings may not contain any control character, including newline
     * and tab.
     */
    private fun JSONObject.string(key: String, maxLength: Int): String = (get(key) as? String)
        ?.takeIf { it.isNotBlank() && it.length <= maxLength && it.all { c -> c >= ' ' } }
        ?: invalid()

    private fun validateDate(value: String) {
        // The regex picks the one pattern the text can match: a date alone, or a UTC timestamp
        // with or without milliseconds.
        val format = when {
            value.matches(Regex("""\d{4}-\d{2}-\d{2}""")) -> "yyyy-MM-dd"
            value.matches(Regex("""\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}Z""")) ->
                "yyyy-MM-dd'T'HH:mm:ss'Z'"
            value.matches(Regex("""\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}\.\d{3}Z""")) ->
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
            else -> invalid()
        }
        val parser = SimpleDateFormat(format, Locale.ROOT).apply {
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over.
            isLenient = false
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val position = ParsePosition(0)
        // The parse must use up the entire string, so trailing characters fail.
        if (parser.parse(value, position) == null || position.index != value.length) invalid()
    }

    private fun <T> parse(text: String, block: (JSONObject) -> T): T {
        // The limit is in UTF-8 bytes, not characters: 262,144 bytes.
        if (text.toByteArray(Charsets.UTF_8).size > MAX_MANIFEST_BYTES) invalid()
        return try {
            block(JSONObject(text))
        } catch (source: JSONException) {
            throw UpdateException(UpdateError.INVALID_MANIFEST, source)
        }
    }

    private fun invalid(): Nothing = throw UpdateException(UpdateError.INVALID_MANIFEST)

    const val MAX_MANIFEST_BYTES = 256 * 1_024
}
