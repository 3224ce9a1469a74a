/*
 * Hosts the app's single screen and connects its Compose callbacks to ScanViewModel and
 * UpdateViewModel. It turns their event streams into platform actions: the document scanner, the
 * image picker, save dialogs, the share chooser and the installer or permission screens.
 * Activity-result launchers send each outcome back to the view models through importImages,
 * copyExportTo and updater.onResume. One export waiting for a destination is kept in
 * model.pendingSave. It is set before a save dialog opens, consumed by the result callback, and
 * written to and restored from the saved-instance Bundle so it survives process death.
 */
package com.bravinia.clairscan

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import com.bravinia.clairscan.export.ExportResult
import com.bravinia.clairscan.sharing.ShareIntentFactory
import com.bravinia.clairscan.ui.ClairScanApp
import com.bravinia.clairscan.ui.ClairScanTheme
import com.bravinia.clairscan.ui.ExportAction
import com.bravinia.clairscan.ui.ReleaseNotesUi
import com.bravinia.clairscan.ui.UpdateSettingsDialog
import com.bravinia.clairscan.ui.UpdateStageUi
import com.bravinia.clairscan.ui.WhatsNewDialog
import com.bravinia.clairscan.update.UpdateError
import com.bravinia.clairscan.update.UpdateEvent
import com.bravinia.clairscan.update.UpdatePhase
import com.bravinia.clairscan.update.UpdateViewModel
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout

class MainActivity : ComponentActivity() {
    /**
     * Created on first use, from onCreate or a later callback, not while the activity is being
     * constructed. ViewModelProvider returns the same instance across configuration changes.
     */
    private val model: ScanViewModel by lazy { ViewModelProvider(this)[ScanViewModel::class.java] }
    private val updater: UpdateViewModel by lazy { ViewModelProvider(this)[UpdateViewModel::class.java] }
    /**
     * The result code is ignored, so the updater re-checks its state whenever the user comes back
     * from the permission screen.
     */
    private val installPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { updater.onResume() }
    /**
     * As with the permission launcher, any return from the installer re-evaluates update state,
     * whether the install succeeded or was cancelled.
     */
    private val installerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { updater.onResume() }

    /**
     * scannerFinished runs first, whatever the result code, so the busy state started in
     * startScanner also ends when the user cancels the scan.
     */
    private val scannerLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) { result ->
        model.scannerFinished()
        if (result.resultCode == RESULT_OK) {
            // A null intent or null page list collapses to an empty list through orEmpty, so
            // importImages never receives null.
            val imported = GmsDocumentScanningResult.fromActivityResultIntent(result.data)
                ?.pages
                ?.map { it.imageUri }
                .orEmpty()
            model.importImages(imported)
        }
    }

    /**
     * GetMultipleContents delivers an empty list when the picker is cancelled, and the model is
     * called either way.
     */
    private val imagePicker = registerForActivityResult(
        ActivityResultContracts.GetMultipleContents(),
    ) { uris -> model.importImages(uris) }

    /**
     * copyExportTo is called on every outcome, with a null destination when the user cancels or no
     * URI comes back, so the model always hears how the pending save ended.
     */
    private val saveDocument = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val destination = if (result.resultCode == RESULT_OK) result.data?.data else null
        model.copyExportTo(destination, isFolder = false)
    }

    /**
     * The folder picker is used for exports with more than one file, and it yields null on cancel.
     */
    private val saveFolder = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { destination -> model.copyExportTo(destination, isFolder = true) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After process death the ViewModel no longer holds pendingSave.
        // Restore it from the saved paths when they still point to files
        // inside the exports directory.
        if (model.pendingSave == null && savedInstanceState != null) {
            // Restoration is all or nothing: the path list must be present and non-empty, and
            // every path must still be an existing file.
            val paths = savedInstanceState.getStringArrayList(KEY_PENDING_PATHS)
            if (paths != null) {
                // The trailing separator keeps a sibling such as "exports2/a.pdf" from passing the
                // prefix test. Canonical paths also resolve ".." segments, so "exports/../x" is
                // rejected.
                val root = File(filesDir, "exports").canonicalPath + File.separator
                val files = paths.map(::File)
                if (files.isNotEmpty() &&
                    files.all { file ->
                        file.isFile && file.canonicalPath.startsWith(root)
                    }
                ) {
                    val mime = savedInstanceState.getString(KEY_PENDING_MIME)
                    val name = savedInstanceState.getString(KEY_PENDING_NAME)
                    // Both strings are required as well, so a Bundle holding paths without a type
                    // and name restores nothing.
                    if (mime != null && name != null) {
                        model.pendingSave = ExportResult(files, mime, name)
                    }
                }
            }
        }
        // Both system bars get transparent light scrims, so content draws behind them.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                scrim = android.graphics.Color.TRANSPARENT,
                darkScrim = 0xFF132D31.toInt(),
            ),
            navigationBarStyle = SystemBarStyle.light(
                scrim = android.graphics.Color.TRANSPARENT,
                darkScrim = 0xFF132D31.toInt(),
            ),
        )
        setContent {
            ClairScanTheme {
                val state by model.state.collectAsStateWithLifecycle()
                val updateState by updater.state.collectAsStateWithLifecycle()
                // rememberSaveable keeps the dialog open across rotation and process recreation.
                var showUpdateSettings by rememberSaveable { mutableStateOf(false) }
                val preferences = remember { getSharedPreferences("release_notes", MODE_PRIVATE) }
                // Read once and kept, so dismissing the dialog updates the preference without
                // changing which releases this composition treats as new. A fresh install reads 0.
                val lastSeenVersion = remember { preferences.getInt("last_seen_version", 0) }
                var showWhatsNew by rememberSaveable {
                    // With a stored value of 4 or more, the dialog never opens.
                    mutableStateOf(lastSeenVersion < 4)
                }
                val language = LocalConfiguration.current.locales[0].language
                // French notes are used only when the first locale's language is "fr" and the
                // French text is non-empty. An "fr" user whose release has empty French notes sees
                // the English text.
                val releaseNotes = updateState.releases.map { release ->
                    ReleaseNotesUi(
                        versionCode = release.versionCode.toInt(),
                        versionName = release.versionName,
                        publishedAt = release.publishedAt,
                        notes = if (
                            language == "fr" && release.notes.fr.isNotEmpty()
                        ) {
                            release.notes.fr
                        } else {
                            release.notes.en
                        },
                    )
                }
                ClairScanApp(
                    documents = state.documents,
                    selectedDocument = state.selectedDocument,
                    pageIndex = state.pageIndex,
                    busy = state.busy,
                    progress = state.progress,
                    onScan = ::startScanner,
                    onImport = { imagePicker.launch("image/*") },
                    onOpen = model::openDocument,
                    onBack = model::back,
                    onPage = model::selectPage,
                    onSaveText = model::saveText,
                    onRename = model::rename,
                    onExport = model::export,
                    onImprove = model::improveRecognition,
                    onUpdates = { showUpdateSettings = true },
                )
                // Example: with lastSeenVersion 2 and releases 1 to 5, only versionCodes 3 and 4
                // are listed. Codes above 4 are never shown here.
                val newReleases = releaseNotes.filter { release ->
                    release.versionCode > lastSeenVersion &&
                        release.versionCode <= 4
                }
                // The dialog needs both the flag and at least one matching release, so it stays
                // hidden until update state holds release data.
                if (showWhatsNew && newReleases.isNotEmpty()) {
                    WhatsNewDialog(
                        releases = newReleases,
                        onDismiss = {
                            preferences.edit().putInt(
                                "last_seen_version",
                                4,
                            ).apply()
                            showWhatsNew = false
                        },
                    )
                }
                if (showUpdateSettings) {
                    val phase = updateState.phase
                    // The mapping is exhaustive over the phases shown. READY and
                    // PERMISSION_REQUIRED share one UI stage, and the permission case is told
                    // apart only through errorMessage below.
                    val stage = when (phase) {
                        UpdatePhase.IDLE -> UpdateStageUi.IDLE
                        UpdatePhase.CHECKING -> UpdateStageUi.CHECKING
                        UpdatePhase.UP_TO_DATE -> UpdateStageUi.CURRENT
                        UpdatePhase.AVAILABLE -> UpdateStageUi.AVAILABLE
                        UpdatePhase.INCOMPATIBLE -> UpdateStageUi.INCOMPATIBLE
                        UpdatePhase.DOWNLOADING -> UpdateStageUi.DOWNLOADING
                        UpdatePhase.VERIFYING -> UpdateStageUi.VERIFYING
                        UpdatePhase.READY,
                        UpdatePhase.PERMISSION_REQUIRED,
                        -> UpdateStageUi.READY
                        UpdatePhase.ERROR -> UpdateStageUi.ERROR
                    }
                    val latest = updateState.latest
                    UpdateSettingsDialog(
                        installedVersion = updateState.installedVersionName,
                        stage = stage,
                        availableVersion = latest?.versionName,
                        downloadProgress = if (updateState.totalBytes > 0) {
                            updateState.downloadedBytes.toFloat() / updateState.totalBytes
                        } else {
                            null
                        },
                        history = releaseNotes,
                        errorMessage = when {
                            updateState.phase == UpdatePhase.PERMISSION_REQUIRED ->
                                getString(R.string.update_permission_needed)
                            updateState.error != null -> getString(
                                when (updateState.error) {
                                    UpdateError.NETWORK -> R.string.update_network_error
                                    UpdateError.STORAGE -> R.string.update_storage_error
                                    UpdateError.INSTALLER_UNAVAILABLE -> R.string.update_install_error
                                    else -> R.string.update_integrity_error
                                },
                            )
                            else -> null
                        },
                        onCheck = updater::checkForUpdates,
                        onDownload = updater::downloadUpdate,
                        onInstall = updater::prepareInstallation,
                        onCancelDownload = updater::cancel,
                        onDismiss = { showUpdateSettings = false },
                    )
                }
            }
        }
        // Events are collected only while the activity is at least STARTED, so launches happen
        // with a visible activity. Collection resumes after each restart.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                updater.events.collect { event ->
                    try {
                        when (event) {
                            is UpdateEvent.InstallReady -> installerLauncher.launch(event.intent)
                            is UpdateEvent.PermissionRequired ->
                                installPermissionLauncher.launch(event.intent)
                        }
                    } catch (error: Exception) {
                        // A launch that throws, for example when no activity can handle the
                        // intent, is reported back to the updater and shown as an install error.
                        updater.reportLaunchFailure()
                        model.showMessage(
                            getString(R.string.update_install_error),
                        )
                    }
                }
            }
        }
        // Messages become long toasts. A ready export is either shared or saved, depending on the
        // action the user chose.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                model.events.collect { event ->
                    when (event) {
                        is AppEvent.Message -> Toast.makeText(
                            this@MainActivity,
                            event.text,
                            Toast.LENGTH_LONG,
                        ).show()

                        is AppEvent.ExportReady -> if (event.action == ExportAction.SHARE) {
                            share(event.result)
                        } else {
                            save(event.result)
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // After returning from the installer or the permission screen, updater.onResume runs here
        // as well as in the launcher callback.
        updater.onResume()
    }

    // Only the file paths of a pending export go into the Bundle.
    override fun onSaveInstanceState(outState: Bundle) {
        // Only the paths, MIME type and display name are written, and only when a save is pending.
        // onCreate validates the paths again before trusting them.
        model.pendingSave?.let { pending ->
            outState.putStringArrayList(
                KEY_PENDING_PATHS,
                ArrayList(pending.files.map(File::getPath)),
            )
            outState.putString(KEY_PENDING_MIME, pending.mimeType)
            outState.putString(KEY_PENDING_NAME, pending.displayName)
        }
        super.onSaveInstanceState(outState)
    }

    private fun startScanner() {
        // Ignores taps while the model reports busy, so a second scanner cannot start during
        // preparation or import.
        if (model.state.value.busy) return
        val availability = GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(this)
        // The ML Kit scanner needs Google Play services, so any other availability code ends with
        // a message instead of a launch.
        if (availability != ConnectionResult.SUCCESS) {
            model.showMessage(getString(R.string.op_google_required))
            return
        }
        val options = GmsDocumentScannerOptions.Builder()
            .setGalleryImportAllowed(true)
            .setPageLimit(50)
            .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
            .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
            .build()
        // The wait for the start intent is bounded so the busy state always ends.
        model.preparingScanner()
        lifecycleScope.launch {
            try {
                // After 90,000 ms (90 seconds), withTimeout throws TimeoutCancellationException.
                // That is a CancellationException, so it lands in the first catch.
                val sender = withTimeout(90_000) {
                    GmsDocumentScanning.getClient(options)
                        .getStartScanIntent(this@MainActivity)
                        .await()
                }
                val request = IntentSenderRequest.Builder(sender).build()
                scannerLauncher.launch(request)
            } catch (cancelled: CancellationException) {
                model.scannerFinished()
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    model.showMessage(getString(R.string.op_scanner_unavailable))
                }
            } catch (error: Exception) {
                Log.w("ClairScan", "Scanner initialization failed", error)
                model.scannerFinished()
                model.showMessage(getString(R.string.op_scanner_unavailable))
            }
        }
    }

    private fun save(result: ExportResult) {
        // Set before the dialog opens so the result callback and onSaveInstanceState can both
        // reach the export, even across process death.
        model.pendingSave = result
        try {
            // Exports of more than one file go to a user-chosen folder. A single file goes to a
            // document the user creates with the given type and suggested name.
            if (result.files.size > 1) {
                saveFolder.launch(null)
                return
            }
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = result.mimeType
                putExtra(Intent.EXTRA_TITLE, result.displayName)
            }
            saveDocument.launch(intent)
        } catch (error: Exception) {
            // If no app can handle the request, the pending export is dropped so a later restore
            // does not revive it.
            model.pendingSave = null
            model.showMessage(getString(R.string.op_no_save_app))
        }
    }

    private fun share(result: ExportResult) {
        try {
            val intent = ShareIntentFactory.create(this, result)
            // The share intent is wrapped in a chooser. A build or launch failure shows a message
            // instead of crashing.
            startActivity(Intent.createChooser(intent, getString(R.string.op_share_title)))
        } catch (error: Exception) {
            model.showMessage(getString(R.string.op_no_share_app))
        }
    }

    /**
     * Bundle keys shared by onSaveInstanceState and the restore in onCreate. Changing one breaks
     * restoring exports saved before the change.
     */
    private companion object {
        const val KEY_PENDING_PATHS = "pending_export_paths"
        const val KEY_PENDING_MIME = "pending_export_mime"
        const val KEY_PENDING_NAME = "pending_export_name"
    }
}
