/*
 * Holds the screen state for a list of scanned documents and runs long work (the initial load,
 * image import, better text recognition, saving text, renaming, export and copying an export) in
 * coroutines behind a busy flag. The UI reads state as a StateFlow and gets one-shot messages from
 * events, which is backed by a buffered channel. Most entry points read the current state, check
 * their guards, then launch runOperation. runOperation sets busy and a progress string, runs the
 * work, turns failures into a message and then clears busy. reload refreshes the document list
 * after the repository changes.
 */
package com.bravinia.clairscan

import android.app.Application
import android.net.Uri
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bravinia.clairscan.data.DocumentRepository
import com.bravinia.clairscan.export.DocumentExporter
import com.bravinia.clairscan.export.ExportFormat
import com.bravinia.clairscan.export.ExportResult
import com.bravinia.clairscan.ocr.LocalTextRecognizer
import com.bravinia.clairscan.ui.ExportAction
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScanViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * These helpers are built from the application context for each view model; the recognizer is
     * closed in onCleared.
     */
    internal val repository = DocumentRepository(application)
    internal val recognizer = LocalTextRecognizer(application)
    internal val exporter = DocumentExporter(application)

    internal val mutableState = MutableStateFlow(ScanState())
    val state: StateFlow<ScanState> = mutableState.asStateFlow()

    /**
     * With a buffered channel, send suspends only when the buffer is full, and receiveAsFlow hands
     * each event to just one collector.
     */
    internal val eventChannel = Channel<AppEvent>(Channel.BUFFERED)
    val events: Flow<AppEvent> = eventChannel.receiveAsFlow()

    // Exported file waiting for the user to copy it to a destination; kept in memory only.
    var pendingSave: ExportResult? = null

    /**
     * Loads the document list once, behind the busy overlay, as soon as the view model exists.
     */
    init {
        viewModelScope.launch {
            runOperation(R.string.op_loading) { reload() }
        }
    }

    fun openDocument(id: String) {
        // Navigation is ignored while an operation runs, so the selection cannot change under it.
        if (state.value.busy) return
        mutableState.update { it.copy(selectedId = id, pageIndex = 0) }
    }

    fun back() {
        if (state.value.busy) return
        mutableState.update { it.copy(selectedId = null, pageIndex = 0) }
    }

    fun selectPage(index: Int) {
        if (state.value.busy) return
        mutableState.update {
            // With three pages, lastIndex is 2, so 5 becomes 2 and -1 becomes 0. With no document
            // or no pages, the bound falls to 0, which keeps coerceIn's range valid.
            val maximum = (it.selectedDocument?.pages?.lastIndex ?: 0).coerceAtLeast(0)
            it.copy(pageIndex = index.coerceIn(0, maximum))
        }
    }

    /** Show the busy overlay while the scanner is being prepared. */
    fun preparingScanner() {
        // This sets busy directly instead of going through runOperation, so busy stays on until
        // scannerFinished is called, and the guarded calls do nothing until then.
        mutableState.update {
            it.copy(
                busy = true,
                progress = text(R.string.op_scanner_preparing),
            )
        }
    }

    /** Drop the busy overlay once the scanner is done. */
    fun scannerFinished() {
        mutableState.update { it.copy(busy = false, progress = null) }
    }

    fun showMessage(message: String) {
        viewModelScope.launch { eventChannel.send(AppEvent.Message(message)) }
    }

    fun importImages(uris: List<Uri>) {
        if (uris.isEmpty() || state.value.busy) return
        // Captures the selection now, so the import sees the document that was open when it was
        // requested.
        val previous = state.value.selectedDocument
        viewModelScope.launch {
            runOperation(R.string.op_importing) {
                runImport(this@ScanViewModel, uris, previous)
            }
        }
    }

    fun improveRecognition(pageId: String) {
        val document = state.value.selectedDocument ?: return
        // Returns quietly if no document is open or the page id is not in it.
        val page = document.pages.firstOrNull { it.id == pageId } ?: return
        if (state.value.busy) return
        viewModelScope.launch {
            runOperation(R.string.op_ocr_improving) {
                improvePage(page, document, pageId)
            }
        }
    }

    fun saveText(pageId: String, text: String) {
        val documentId = state.value.selectedId ?: return
        viewModelScope.launch {
            runOperation(R.string.op_saving) {
                saveTextAndReload(documentId, pageId, text)
            }
        }
    }

    fun rename(title: String) {
        val documentId = state.value.selectedId ?: return
        if (title.isBlank()) return
        viewModelScope.launch {
            runOperation(R.string.op_saving) {
                renameAndReload(documentId, title)
            }
        }
    }

    fun export(format: ExportFormat, action: ExportAction) {
        val document = state.value.selectedDocument ?: return
        if (state.value.busy) return
        // These formats need recognized text; if every page's text is blank (or there are no
        // pages), a message is shown and nothing is exported.
        if ((format == ExportFormat.DOCX || format == ExportFormat.CLEAN_TEXT_PDF) &&
            document.pages.all { it.exportText.isBlank() }
        ) {
            showMessage(text(R.string.op_no_text_export))
            return
        }
        viewModelScope.launch {
            runOperation(R.string.op_exporting) {
                exportAndNotify(action, document, format)
            }
        }
    }

    /**
     * Copy the held export to [target]: a single chosen document
     * (isFolder == false) or a chosen folder (isFolder == true).
     * Clears the held payload whether it lands or not.
     */
    fun copyExportTo(target: Uri?, isFolder: Boolean) {
        val held = pendingSave ?: return
        // The held export is dropped before the target check, so a cancelled picker (null target)
        // also discards it.
        pendingSave = null
        target ?: return
        viewModelScope.launch {
            runOperation(R.string.op_saving) {
                copyExportTo(isFolder, target, held)
            }
        }
    }

    internal suspend fun reload() {
        // The repository is read on the IO dispatcher; the state update then runs back on the
        // caller's context.
        val documents = withContext(Dispatchers.IO) { repository.listDocuments() }
        mutableState.update { it.copy(documents = documents) }
    }

    /**
     * Runs an operation behind a busy overlay. Failures other than cancellation
     * are reported as a user-facing message instead of crashing the app.
     * Errors (OOM, fatal errors) are not caught.
     */
    private suspend fun runOperation(statusResId: Int, block: suspend () -> Unit) {
        mutableState.update { it.copy(busy = true, progress = text(statusResId)) }
        try {
            block()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            eventChannel.send(AppEvent.Message(text(R.string.op_error)))
        } finally {
            // Clears the overlay on success, failure or cancellation alike.
            mutableState.update { it.copy(busy = false, progress = null) }
        }
    }

    internal fun text(@StringRes resId: Int, vararg args: Any): String {
        return getApplication<Application>().getString(resId, *args)
    }

    override fun onCleared() {
        // Releases the recognizer before the base class finishes clearing.
        recognizer.close()
        super.onCleared()
    }
}
