/*
 * Drives the app's self-update: it fetches a release catalog, downloads the APK into a partial
 * file, verifies it, commits it and hands out an install intent. Each public action goes through
 * runOperation, which launches on the coordinator and wraps the work in runTask. In runTask, a
 * cancellation resets the state to the available phase, and any other exception becomes an ERROR
 * phase with a mapped UpdateError. The persisted StoredUpdate in record is shared by every
 * operation, and restore re-verifies any downloaded file when the model is created or resumed. A
 * verified file is cached with its size and modification time, so buildInstallIntent can refuse a
 * file that changed after verification.
 */
package com.bravinia.clairscan.update

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow

class UpdateViewModel(application: Application) : AndroidViewModel(application) {
    enum class Action { CHECK, DOWNLOAD, INSTALL, RESTORE }

    private val app: Context = application.applicationContext
    private val store = UpdateStore(app)
    private val http = UpdateHttpClient()
    private val verifier = AndroidApkVerifier(app)
    private val installer = UpdateInstaller(app)
    /**
     * The installedVersionCode held in this state is the baseline that restore,
     * requireCompatibleNewVersion and setAvailablePhase compare the latest release against.
     */
    private val mutableState = MutableStateFlow(UpdateState(4L, "1.0.3"))
    internal val state: StateFlow<UpdateState> = mutableState.asStateFlow()

    /**
     * Buffered, so the sends in prepareInstallation and restore do not suspend while no collector
     * is reading; receiveAsFlow hands each event to a single collector.
     */
    private val eventChannel = Channel<UpdateEvent>(Channel.BUFFERED)
    val events: Flow<UpdateEvent> = eventChannel.receiveAsFlow()

    private var record: StoredUpdate? = null
    private var bundledHistory = emptyList<UpdateRelease>()
    /**
     * These four fields are volatile because operation coroutines write them while
     * buildInstallIntent may read them from the caller's thread.
     */
    @Volatile private var preparedIntent: Intent? = null
    @Volatile private var preparedFile: File? = null
    @Volatile private var preparedFileModified: Long = 0L
    @Volatile private var preparedFileSize: Long = 0L
    /**
     * Set by runOperation for every action except RESTORE; retry replays it.
     */
    internal var lastAction = Action.CHECK
    /**
     * The resume and launch-failure callbacks go through runTask, so they get the same error
     * mapping but leave lastAction unchanged.
     */
    private val coordinator = UpdateOperationCoordinator(
        scope = viewModelScope,
        resume = { runTask { restore(resumeRequestedInstallation = true) } },
        launchFailure = { runTask { handleLaunchFailure() } },
    )

    init {
        runOperation(Action.RESTORE) { restore(resumeRequestedInstallation = true) }
    }

    fun checkForUpdates() = runOperation(Action.CHECK) {
        clearPreparedIntent()
        setPhase(UpdatePhase.CHECKING)
        val catalog = http.fetchCatalog(app.packageName)
        val previous = record
        // If there is no previous record, the safe-call chain yields null and "== true" turns that
        // into false, so a first check never keeps a download.
        val sameRelease = previous?.catalog?.latest?.let { it == catalog.latest } == true
        val keepDownload = sameRelease && previous?.downloadedFileName != null
        record = StoredUpdate(catalog, if (keepDownload) previous?.downloadedFileName else null)
        store.write(record!!)
        updateCatalogState()
        // Passing false re-verifies the kept file but never sends InstallReady from a plain check.
        if (keepDownload) restore(resumeRequestedInstallation = false) else setAvailablePhase()
    }

    fun downloadUpdate() = runOperation(Action.DOWNLOAD) {
        val current = record ?: throw UpdateException(UpdateError.NO_UPDATE)
        val release = current.catalog.latest
        requireCompatibleNewVersion(release)
        val apk = release.apk ?: throw UpdateException(UpdateError.NO_UPDATE)
        clearPreparedIntent()
        setPhase(UpdatePhase.DOWNLOADING, received = 0L, total = apk.sizeBytes)
        // The progress callback only updates byte counts; the phase stays DOWNLOADING until the
        // call returns.
        http.download(apk, store.partialFile) { bytes ->
            mutableState.value = mutableState.value.copy(downloadedBytes = bytes, totalBytes = apk.sizeBytes)
        }
        setPhase(UpdatePhase.VERIFYING)
        // The context is captured here so the verifier's callback can throw CancellationException
        // through ensureActive once cancel() runs.
        val context = coroutineContext
        verifier.verify(release, store.partialFile) { context.ensureActive() }
        // The download is committed only after verification passes, so the record never names an
        // unverified file.
        val committed = store.commitDownload(release)
        record = current.copy(downloadedFileName = committed.name, awaitingInstallPermission = false)
        store.write(record!!)
        prepareIntent(committed)
        setPhase(UpdatePhase.READY, received = apk.sizeBytes, total = apk.sizeBytes)
    }

    fun prepareInstallation() = runOperation(Action.INSTALL) {
        val current = record ?: throw UpdateException(UpdateError.NO_UPDATE)
        val release = current.catalog.latest
        requireCompatibleNewVersion(release)
        val fileName = current.downloadedFileName ?: throw UpdateException(UpdateError.NO_UPDATE)
        // The file is verified again below, because it may have changed on disk since it was
        // downloaded.
        val candidate = UpdateTrust.resolveDownloadedFile(store.downloadsDirectory, fileName, release)
        clearPreparedIntent()
        setPhase(UpdatePhase.VERIFYING)
        val context = coroutineContext
        verifier.verify(release, candidate) { context.ensureActive() }
        prepareIntent(candidate)
        // The awaitingInstallPermission flag is persisted so that a later restore with
        // resumeRequestedInstallation sends InstallReady once permission has been granted.
        if (installer.needsPermission()) {
            val intent = installer.permissionIntent()
            record = current.copy(awaitingInstallPermission = true)
            store.write(record!!)
            setPhase(UpdatePhase.PERMISSION_REQUIRED)
            eventChannel.send(UpdateEvent.PermissionRequired(intent))
        } else {
            record = current.copy(awaitingInstallPermission = false)
            store.write(record!!)
            setPhase(UpdatePhase.READY)
            // buildInstallIntent returns null if the file changed after prepareIntent, and that
            // case is reported as INVALID_APK.
            eventChannel.send(UpdateEvent.InstallReady(buildInstallIntent() ?: throw UpdateException(UpdateError.INVALID_APK)))
        }
    }

    fun onResume() = coordinator.requestResume()

    fun needsInstallPermission(): Boolean = installer.needsPermission()

    fun canInstall(): Boolean = !needsInstallPermission() && buildInstallIntent() != null

    fun buildInstallIntent(): Intent? =
        if (needsInstallPermission()) {
            null
        } else {
            // Only hand out the intent while the prepared file is unchanged since verification.
            preparedFile
                ?.takeIf {
                    it.isFile && it.length() == preparedFileSize && it.lastModified() == preparedFileModified
                }
                ?.let { preparedIntent?.let(::Intent) }
        }

    fun cancel() {
        // The handle for the request running now is fetched first and invoked on the IO
        // dispatcher, so disconnecting does not block the caller's thread.
        val cancellation = http.activeRequestCancellation()
        coordinator.cancel()
        viewModelScope.launch(Dispatchers.IO) { cancellation?.invoke() }
    }

    fun retry() = when (lastAction) {
        Action.CHECK -> checkForUpdates()
        Action.DOWNLOAD -> downloadUpdate()
        Action.INSTALL -> prepareInstallation()
        // Retrying a restore goes through the coordinator's resume path.
        Action.RESTORE -> onResume()
    }

    fun reportLaunchFailure() {
        clearPreparedIntent()
        coordinator.reportLaunchFailure()
    }

    /**
     * Clearing awaitingInstallPermission stops a later resume from sending InstallReady again for
     * the failed launch.
     */
    internal fun handleLaunchFailure() {
        record?.let {
            record = it.copy(awaitingInstallPermission = false)
            store.write(record!!)
        }
        clearPreparedIntent()
        setPhase(UpdatePhase.ERROR, UpdateError.INSTALLER_UNAVAILABLE)
    }

    @Suppress("CognitiveComplexMethod")
    internal suspend fun restore(resumeRequestedInstallation: Boolean) {
        // The history is only cached when it is non-empty, so a missing resource is looked up
        // again on each restore.
        if (bundledHistory.isEmpty()) bundledHistory = readBundledHistory()
        record = store.read()
        updateCatalogState()
        val current = record
        if (current == null) { setPhase(UpdatePhase.IDLE); return }
        val latest = current.catalog.latest
        // For example, with installed code 4 and latest code 4 the state becomes UP_TO_DATE, and
        // any download is forgotten.
        if (latest.versionCode <= mutableState.value.installedVersionCode) {
            clearPreparedIntent()
            record = current.copy(downloadedFileName = null, awaitingInstallPermission = false)
            store.write(record!!)
            setPhase(UpdatePhase.UP_TO_DATE)
            return
        }
        // The downloaded file name stays in the record here; only the intent is dropped.
        if (latest.minSdk > Build.VERSION.SDK_INT) {
            clearPreparedIntent()
            setPhase(UpdatePhase.INCOMPATIBLE)
            return
        }
        val fileName = current.downloadedFileName
        if (fileName == null) { setAvailablePhase(); return }
        val file = UpdateTrust.resolveDownloadedFile(store.downloadsDirectory, fileName, latest)
        // If the named file is gone, the record forgets it and falls back to AVAILABLE or a
        // related phase.
        if (!file.isFile) {
            clearPreparedIntent()
            record = current.copy(downloadedFileName = null, awaitingInstallPermission = false)
            store.write(record!!)
            setAvailablePhase()
            return
        }
        setPhase(UpdatePhase.VERIFYING)
        val context = coroutineContext
        try {
            verifier.verify(latest, file) { context.ensureActive() }
        } catch (exception: UpdateException) {
            clearPreparedIntent()
            record = current.copy(downloadedFileName = null, awaitingInstallPermission = false)
            store.write(record!!)
            throw exception
        }
        prepareIntent(file)
        // Permission is still missing, so the flag stays set and the next resume tries again.
        if (current.awaitingInstallPermission && installer.needsPermission()) {
            setPhase(UpdatePhase.PERMISSION_REQUIRED)
        } else {
            setPhase(UpdatePhase.READY, received = latest.apk!!.sizeBytes, total = latest.apk.sizeBytes)
            // The flag is cleared before the event is sent, so a single resume produces at most
            // one InstallReady.
            if (resumeRequestedInstallation && current.awaitingInstallPermission) {
                record = current.copy(awaitingInstallPermission = false)
                store.write(record!!)
                eventChannel.send(UpdateEvent.InstallReady(buildInstallIntent() ?: throw UpdateException(UpdateError.INVALID_APK)))
            }
        }
    }

    private fun readBundledHistory(): List<UpdateRelease> {
        try {
            val id = app.resources.getIdentifier("release_history", "raw", app.packageName)
            // getIdentifier returns 0 when no such raw resource exists.
            if (id == 0) return emptyList()
            val bytes = app.resources.openRawResource(id).use { it.readBytes() }
            // Reject oversized bundled history files (256 KiB limit).
            if (bytes.size > UpdateJson.MAX_MANIFEST_BYTES) throw UpdateException(UpdateError.INVALID_MANIFEST)
            return UpdateJson.decodeHistory(String(bytes, Charsets.UTF_8), app.packageName)
        } catch (exception: IOException) {
            return emptyList()
        } catch (exception: RuntimeException) {
            return emptyList()
        }
    }

    private fun updateCatalogState() {
        val catalog = record?.catalog
        // distinctBy keeps the first entry for each version code, so catalog releases win over
        // latest, and latest wins over bundled entries. For example, code 5 in both the catalog
        // and the bundled history keeps the catalog entry. The error is also cleared here.
        val releases = (catalog?.releases.orEmpty() + listOfNotNull(catalog?.latest) + bundledHistory)
            .distinctBy { it.versionCode }
            .sortedByDescending { it.versionCode }
        mutableState.value = mutableState.value.copy(latest = catalog?.latest, releases = releases, error = null)
    }

    private fun requireCompatibleNewVersion(release: UpdateRelease) {
        if (release.versionCode <= mutableState.value.installedVersionCode) throw UpdateException(UpdateError.NO_UPDATE)
        if (release.minSdk > Build.VERSION.SDK_INT) throw UpdateException(UpdateError.INCOMPATIBLE)
    }

    private fun setAvailablePhase() {
        val latest = record?.catalog?.latest
        // The checks run in order, so an outdated release shows UP_TO_DATE even when its minSdk is
        // also too high.
        val phase = when {
            latest == null -> UpdatePhase.IDLE
            latest.versionCode <= mutableState.value.installedVersionCode -> UpdatePhase.UP_TO_DATE
            latest.minSdk > Build.VERSION.SDK_INT -> UpdatePhase.INCOMPATIBLE
            else -> UpdatePhase.AVAILABLE
        }
        // Progress is reset to zero, with the total taken from the APK size, or 0 when there is no
        // APK.
        setPhase(phase, received = 0L, total = latest?.apk?.sizeBytes ?: 0L)
    }

    private fun prepareIntent(file: File) {
        preparedIntent = installer.installIntent(file)
        preparedFile = file
        preparedFileModified = file.lastModified()
        preparedFileSize = file.length()
    }

    private fun clearPreparedIntent() {
        preparedIntent = null
        preparedFile = null
        preparedFileModified = 0L
        preparedFileSize = 0L
    }

    /**
     * error defaults to null, so every phase change clears the previous error; the byte counts
     * keep their current values unless given.
     */
    private fun setPhase(
        phase: UpdatePhase,
        error: UpdateError? = null,
        received: Long = mutableState.value.downloadedBytes,
        total: Long = mutableState.value.totalBytes,
    ) {
        mutableState.value = mutableState.value.copy(phase = phase, error = error, downloadedBytes = received, totalBytes = total)
    }

    private fun runOperation(action: Action, block: suspend () -> Unit) {
        coordinator.launch {
            // RESTORE is excluded so that retry always replays a user action.
            if (action != Action.RESTORE) lastAction = action
            runTask(block)
        }
    }

    internal suspend fun runTask(block: suspend () -> Unit) {
        try {
            block()
        } catch (exception: CancellationException) {
            clearPreparedIntent()
            setAvailablePhase()
            throw exception
        } catch (exception: Exception) {
            // cancel() disconnects the running request, which then fails with an I/O error: the
            // operation was cancelled all the same.
            if (!coroutineContext.isActive) {
                clearPreparedIntent()
                setAvailablePhase()
                return
            }
            // Any exception that is neither an UpdateException nor an IOException is reported as
            // INVALID_APK.
            val error = when (exception) {
                is UpdateException -> exception.reason
                is IOException -> UpdateError.NETWORK
                else -> UpdateError.INVALID_APK
            }
            Log.w("ClairScanUpdate", "Update operation rejected: ${error.name}")
            setPhase(UpdatePhase.ERROR, error)
        }
    }
}
