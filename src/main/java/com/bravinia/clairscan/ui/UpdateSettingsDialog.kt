/*
 * Draws the app-update settings screen and a what's-new dialog with Jetpack Compose, and keeps no
 * update state of its own beyond whether the version history is expanded. The caller drives
 * UpdateSettingsDialog entirely. It reads the stage, available version, progress, history and
 * error message, and from them picks which status text, progress bar and buttons to show. Taps go
 * back out through the onCheck, onDownload, onInstall, onCancelDownload and onDismiss callbacks,
 * so the caller moves to the next stage and the screen recomposes with the new values.
 * WhatsNewDialog lists a batch of releases in an alert dialog, and both screens render each
 * release through ReleaseNotesContent.
 */
package com.bravinia.clairscan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bravinia.clairscan.R
import kotlin.ranges.coerceIn

/**
 * Shows the full-screen update panel for one snapshot of update state. Every argument comes from
 * the caller and every action goes back out through a callback, so the panel changes only when the
 * caller passes a new stage, version, progress or error. downloadProgress is read only while stage
 * is DOWNLOADING, and availableVersion only while stage is AVAILABLE or READY.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UpdateSettingsDialog(
    installedVersion: String,
    stage: UpdateStageUi,
    availableVersion: String?,
    downloadProgress: Float?,
    history: List<ReleaseNotesUi>,
    errorMessage: String?,
    onCheck: () -> Unit,
    onDownload: () -> Unit,
    onInstall: () -> Unit,
    onCancelDownload: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Whether the version list is expanded. rememberSaveable keeps this choice across activity
    // recreation such as rotation, while everything else on the screen comes from the parameters.
    var showHistory by rememberSaveable { mutableStateOf(false) }
    // True while an operation is in flight, and used to disable the check button so no new check
    // starts during checking, downloading or verifying. In every other stage, including ERROR and
    // INCOMPATIBLE, checking is allowed again.
    val busy = stage == UpdateStageUi.CHECKING || stage == UpdateStageUi.DOWNLOADING || stage == UpdateStageUi.VERIFYING

    // Back presses and taps outside the dialog go to onDismiss, the same callback the close button
    // uses.
    Dialog(
        onDismissRequest = onDismiss,
        // usePlatformDefaultWidth=false lets the Compose Dialog fill the screen
        // instead of the default centered width.
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .testTag("settings_dialog"),
            color = MaterialTheme.colorScheme.background,
        ) {
            // The body first pads by the scaffold's innerPadding so content starts below the top
            // bar, then scrolls, and only then adds the 20 dp margin, so that margin belongs to
            // the scrolled content and moves with it.
            Scaffold(
                topBar = {
                    TopAppBar(
                        title = updateSettingsTitle,
                        actions = {
                            TextButton(
                                onClick = onDismiss,
                                modifier = Modifier.testTag("settings_close"),
                            ) { closeButtonLabel() }
                        },
                    )
                },
                containerColor = MaterialTheme.colorScheme.background,
            ) { innerPadding ->
                Column(
                    modifier = Modifier
                        .padding(innerPadding)
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                ) {
		            Text(
		                text = stringResource(R.string.update_app_title),
		                style = MaterialTheme.typography.headlineSmall,
		                fontWeight = FontWeight.SemiBold,
		            )
		            Text(
		                text = stringResource(R.string.update_installed_version, installedVersion),
		                modifier = Modifier.testTag("installed_version"),
		                color = MaterialTheme.colorScheme.onSurfaceVariant,
		            )
		            // Status card, from top to bottom: status line, optional progress bar, error,
		            // matching release notes, then the actions allowed in the current stage.
		            Card(
		                shape = RoundedCornerShape(20.dp),
		                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
		            ) {
		                Column(
		                    modifier = Modifier
		                        .fillMaxWidth()
		                        .padding(20.dp),
		                    verticalArrangement = Arrangement.spacedBy(12.dp),
		                ) {
		                    // This when is used as an expression with no else branch, so it must
		                    // cover every stage; a new stage needs its own branch here or the code
		                    // will not compile.
		                    val statusText = when (stage) {
		                        UpdateStageUi.IDLE -> R.string.update_check_hint
		                        UpdateStageUi.CHECKING -> R.string.update_checking
		                        UpdateStageUi.CURRENT -> R.string.update_current
		                        UpdateStageUi.AVAILABLE -> R.string.update_available
		                        UpdateStageUi.DOWNLOADING -> R.string.update_downloading
		                        UpdateStageUi.VERIFYING -> R.string.update_verifying
		                        UpdateStageUi.READY -> R.string.update_ready
		                        UpdateStageUi.INCOMPATIBLE -> R.string.update_incompatible
		                        UpdateStageUi.ERROR -> R.string.update_failed
		                    }
		                    // Only the AVAILABLE and READY strings get the version as a format
		                    // argument, and only when a version is known; every other stage uses
		                    // its string with no arguments. The polite live region lets
		                    // accessibility services announce status changes without cutting off
		                    // current speech.
		                    Text(
		                        text = if (availableVersion != null && stage in listOf(UpdateStageUi.AVAILABLE, UpdateStageUi.READY)) {
		                            stringResource(statusText, availableVersion)
		                        } else {
		                            stringResource(statusText)
		                        },
		                        modifier = Modifier
		                            .testTag("update_status")
		                            .semantics { liveRegion = LiveRegionMode.Polite },
		                        fontWeight = FontWeight.SemiBold,
		                    )
		                    // A download with known progress shows a determinate bar plus a
		                    // percentage, while unknown (null) progress shows only an
		                    // indeterminate bar. The value is clamped to 0..1 for both, and the
		                    // percentage truncates, so 0.427 shows 42%, 1.3 shows 100% and -0.2
		                    // shows 0%.
		                    if (stage == UpdateStageUi.DOWNLOADING) {
		                        if (downloadProgress == null) {
		                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
		                        } else {
		                            LinearProgressIndicator(
		                                progress = { downloadProgress.coerceIn(0f, 1f) },
		                                modifier = Modifier.fillMaxWidth(),
		                            )
		                            Text(
		                                text = "${(downloadProgress.coerceIn(0f, 1f) * 100).toInt()}%",
		                                modifier = Modifier.testTag("download_progress"),
		                            )
		                        }
		                    } else if (stage == UpdateStageUi.CHECKING || stage == UpdateStageUi.VERIFYING) {
		                        // Checking and verifying have no progress fraction here, so they
		                        // always get the indeterminate bar.
		                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
		                    }
		                    // The error text appears whenever the caller supplies one, whatever
		                    // the stage.
		                    if (errorMessage != null) {
		                        Text(
		                            text = errorMessage,
		                            modifier = Modifier.testTag("update_error"),
		                            color = MaterialTheme.colorScheme.error,
		                        )
		                    }
		                    // Finds the first history entry whose versionName equals
		                    // availableVersion and shows its notes above the action button, but
		                    // only in AVAILABLE or READY. If no entry matches, nothing is shown.
		                    history.firstOrNull { it.versionName == availableVersion }?.let { current ->
		                        if (stage == UpdateStageUi.AVAILABLE || stage == UpdateStageUi.READY) {
		                            ReleaseNotesContent(current)
		                        }
		                    }
		                    // Each stage gets at most one primary action: download in AVAILABLE,
		                    // install in READY and cancel in DOWNLOADING. The check button below
		                    // is always present but is disabled while busy.
		                    if (stage == UpdateStageUi.AVAILABLE) {
		                        Button(
		                            onClick = onDownload,
		                            modifier = Modifier
		                                .fillMaxWidth()
		                                .testTag("update_download"),
		                        ) { downloadButtonLabel() }
		                    }
		                    if (stage == UpdateStageUi.READY) {
		                        Button(
		                            onClick = onInstall,
		                            modifier = Modifier
		                                .fillMaxWidth()
		                                .testTag("update_install"),
		                        ) { installButtonLabel() }
		                    }
		                    if (stage == UpdateStageUi.DOWNLOADING) {
		                        OutlinedButton(
		                            onClick = onCancelDownload,
		                            modifier = Modifier
		                                .fillMaxWidth()
		                                .testTag("update_cancel"),
		                        ) { cancelButtonLabel() }
		                    }
		                    OutlinedButton(
		                        onClick = onCheck,
		                        modifier = Modifier
		                            .fillMaxWidth()
		                            .testTag("update_check"),
		                        enabled = !busy,
		                    ) { checkButtonLabel() }
		                    Text(
		                        text = stringResource(R.string.update_install_hint),
		                        color = MaterialTheme.colorScheme.onSurfaceVariant,
		                        style = MaterialTheme.typography.bodySmall,
		                    )
		                }
                    }
                    // Flips the saved showHistory flag, and the label switches between the show
                    // and hide strings to match.
                    OutlinedButton(
                        onClick = { showHistory = !showHistory },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("version_history"),
                    ) {
                        Text(
                            stringResource(
                                if (showHistory) R.string.update_hide_history else R.string.update_history
                            )
                        )
                    }
                    if (showHistory) {
                        // Each history entry gets its own card, in list order, tagged with its
                        // versionCode so tests can find a given release; two entries with the same
                        // versionCode would share a tag.
                        history.forEach { release ->
                            Card(
                                modifier = Modifier.testTag("release_${release.versionCode}"),
                                shape = RoundedCornerShape(18.dp),
                                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                            ) {
                                // This Column has no spacedBy spacing, so the release content's
                                // own spacers set the gaps exactly: 4 dp under the title and 8 dp
                                // under the date.
                                Column(
                                    modifier = Modifier.padding(18.dp),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    ReleaseNotesContent(release)
                                }
                            }
                        }
                    }
                    Text(
                        text = stringResource(R.string.update_history_hint),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Lists the given releases in order inside an alert dialog. The done button and any outside
 * dismissal both call onDismiss, so the caller decides when to stop showing it.
 */
@Composable
fun WhatsNewDialog(
    releases: List<ReleaseNotesUi>,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("whats_new_done")) { continueButtonLabel() }
        },
        title = whatsNewTitle,
        modifier = Modifier.testTag("whats_new_dialog"),
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp), modifier = Modifier.verticalScroll(rememberScrollState())) {
                // The text area scrolls so a long batch of releases stays reachable, and the
                // spacedBy spacing puts 16 dp between every emitted element, not only between
                // releases.
                releases.forEach { release ->
                    ReleaseNotesContent(release)
                }
            }
        },
    )
}

/**
 * Emits the title, date text, spacers and notes as separate siblings with no container of its own,
 * so the caller's layout arranges them. In a Column with spacedBy spacing, that spacing adds to
 * the spacers: in the status card the gap under the title is 12 + 4 + 12 = 28 dp, and in
 * WhatsNewDialog it is 16 + 4 + 16 = 36 dp.
 */
@Composable
private fun ReleaseNotesContent(release: ReleaseNotesUi) {
    Text(
        text = stringResource(R.string.update_release_title, release.versionName),
        fontWeight = FontWeight.SemiBold,
    )
    Spacer(modifier = Modifier.height(4.dp))
    // Shows at most the first ten characters of publishedAt; a shorter value is shown whole and is
    // not padded.
    Text(
        text = release.publishedAt.take(10),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )
    Spacer(modifier = Modifier.height(8.dp))
    // One row per note, in list order; an empty list shows only the title and date text.
    release.notes.forEach { note ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Top alignment keeps the bullet level with the first line when a note wraps onto
            // several lines.
            Text(
                text = "•",
                modifier = Modifier.padding(end = 8.dp),
            )
            Text(
                text = note,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
