package com.bravinia.clairscan.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bravinia.clairscan.R
import com.bravinia.clairscan.data.ScanDocument
import com.bravinia.clairscan.export.ExportFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal val Teal = Color(0xFF0F766E)
internal val Muted = Color(0xFF5F6B6D)
internal val Line = Color(0xFFDCE3E2)
private val Ink = Color(0xFF132D31)
private val Paper = Color(0xFFF5F7F6)

/** The sheet lists the formats in this order, each with its name and description. */
private val exportFormats = listOf(
    Triple(ExportFormat.PDF, R.string.ui_format_pdf, R.string.ui_format_pdf_detail),
    Triple(ExportFormat.SEARCHABLE_PDF, R.string.ui_format_searchable, R.string.ui_format_searchable_detail),
    Triple(ExportFormat.CLEAN_TEXT_PDF, R.string.ui_format_text_pdf, R.string.ui_format_text_pdf_detail),
    Triple(ExportFormat.DOCX, R.string.ui_format_docx, R.string.ui_format_docx_detail),
    Triple(ExportFormat.JPEG, R.string.ui_format_jpeg, R.string.ui_format_jpeg_detail),
    Triple(ExportFormat.PNG, R.string.ui_format_png, R.string.ui_format_png_detail),
)

private val Triangle = GenericShape { size, _ ->
    moveTo(size.width / 2f, 0f)
    lineTo(size.width, size.height)
    lineTo(0f, size.height)
    close()
}
private val PaperShape = CutCornerShape(topEndPercent = 24)

@Composable
fun ClairScanTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Teal,
            onPrimary = Color.White,
            background = Paper,
            onBackground = Ink,
            surface = Color.White,
            onSurface = Ink,
            onSurfaceVariant = Muted,
            outline = Line,
        ),
        content = content,
    )
}

/** Placeholder art: one solid shape per glyph, turned for the arrows. */
@Composable
internal fun GlyphIcon(
    glyph: Glyph,
    contentDescription: String? = null,
    tint: Color = LocalContentColor.current,
    modifier: Modifier = Modifier,
) {
    val (shape, turn) = when (glyph) {
        Glyph.SCAN -> RoundedCornerShape(25) to 0f
        Glyph.IMPORT -> Triangle to 180f
        Glyph.DOCUMENT -> PaperShape to 0f
        Glyph.BACK -> Triangle to 270f
        Glyph.NEXT -> Triangle to 90f
        Glyph.EDIT -> CutCornerShape(50) to 0f
        Glyph.EXPORT -> Triangle to 0f
        Glyph.LOCK -> RoundedCornerShape(topStartPercent = 50, topEndPercent = 50) to 0f
        Glyph.SETTINGS -> CircleShape to 0f
    }
    Box(
        modifier
            .size(24.dp)
            .then(if (contentDescription == null) Modifier else Modifier.semantics { this.contentDescription = contentDescription })
            .padding(3.dp)
            .rotate(turn)
            .background(tint, shape),
    )
}

/** Placeholder art: a blank sheet of paper. */
@Composable
internal fun PaperIllustration(modifier: Modifier = Modifier) {
    Box(modifier.background(Color.White, PaperShape).border(1.dp, Line, PaperShape))
}

@Composable
internal fun DocumentCard(doc: ScanDocument, enabled: Boolean, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, Line),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            PaperIllustration(Modifier.size(44.dp, 56.dp))
            Text(doc.title, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    pluralStringResource(R.plurals.ui_page_count, doc.pages.size, doc.pages.size),
                    color = Muted,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f),
                )
                if (doc.pages.any { it.exportText.isNotBlank() }) {
                    Surface(shape = RoundedCornerShape(50), color = Teal.copy(alpha = 0.1f), content = ClairScanAppBlocks.ocrBadge)
                }
            }
        }
    }
}

@Composable
fun ClairScanApp(
    documents: List<ScanDocument>,
    selectedDocument: ScanDocument?,
    pageIndex: Int,
    busy: Boolean,
    progress: String?,
    onScan: () -> Unit,
    onImport: () -> Unit,
    onOpen: (String) -> Unit,
    onBack: () -> Unit,
    onPage: (Int) -> Unit,
    onSaveText: (String, String) -> Unit,
    onRename: (String) -> Unit,
    onExport: (ExportFormat, ExportAction) -> Unit,
    onImprove: (String) -> Unit,
    onUpdates: () -> Unit,
) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(Modifier.systemBarsPadding()) {
            if (selectedDocument == null) Column {
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.End) {
                    IconButton(onClick = onUpdates, enabled = !busy, content = ClairScanAppBlocks.settingsIcon)
                }
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(160.dp),
                    contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    val full: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }
                    item(span = full, content = ClairScanAppBlocks.libraryHeader)
                    item(span = full) {
                        Card(
                            shape = RoundedCornerShape(26.dp),
                            colors = CardDefaults.cardColors(containerColor = Ink, contentColor = Color.White),
                        ) {
                            Row(Modifier.padding(22.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                    Text(stringResource(R.string.ui_scan_eyebrow), color = Line, style = MaterialTheme.typography.labelMedium)
                                    Text(stringResource(R.string.ui_scan_title), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                                    Text(stringResource(R.string.ui_scan_body), color = Line, style = MaterialTheme.typography.bodyMedium)
                                }
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    PaperIllustration(Modifier.size(56.dp, 72.dp))
                                    Text(stringResource(R.string.ui_scan_preview), color = Line, style = MaterialTheme.typography.labelSmall)
                                }
                            }
                            Row(Modifier.padding(start = 22.dp, end = 22.dp, bottom = 22.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                Button(
                                    onClick = onScan,
                                    enabled = !busy,
                                    colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Ink),
                                    content = ClairScanAppBlocks.scanButtonContent,
                                )
                                Button(onClick = onImport, enabled = !busy, content = ClairScanAppBlocks.importButtonContent)
                            }
                        }
                    }
                    if (documents.isEmpty()) item(span = full, content = ClairScanAppBlocks.emptyLibrary)
                    val cards = DocumentLibraryItemContent(documents, busy, onOpen)
                    items(
                        documents.size,
                        DocumentLibraryKeyAt({ (it as ScanDocument).id }, documents),
                        DocumentLibrarySpanAt({ GridItemSpan(1) }, documents),
                        DocumentLibraryContentTypeAt(DocumentLibraryDefaultKey, documents),
                    ) { with(cards) { Content(it) } }
                    item(span = full, content = ClairScanAppBlocks.localStorageNote)
                }
            } else {
                DocumentScreen(selectedDocument, pageIndex, busy, onScan, onImport, onBack, onPage, onSaveText, onRename, onExport, onImprove)
            }
            if (busy) {
                Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.2f)), contentAlignment = Alignment.Center) {
                    Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                        Column(
                            Modifier.padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            CircularProgressIndicator()
                            Text(stringResource(R.string.ui_processing), fontWeight = FontWeight.SemiBold)
                            if (progress != null) Text(progress, color = Muted)
                        }
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DocumentScreen(
    doc: ScanDocument,
    pageIndex: Int,
    busy: Boolean,
    onScan: () -> Unit,
    onImport: () -> Unit,
    onBack: () -> Unit,
    onPage: (Int) -> Unit,
    onSaveText: (String, String) -> Unit,
    onRename: (String) -> Unit,
    onExport: (ExportFormat, ExportAction) -> Unit,
    onImprove: (String) -> Unit,
) {
    val page = doc.pages.getOrNull(pageIndex)
    var tab by rememberSaveable { mutableStateOf(0) }
    var renameDraft by rememberSaveable { mutableStateOf<String?>(null) }
    var exporting by rememberSaveable { mutableStateOf(false) }
    var confirmImprove by rememberSaveable { mutableStateOf(false) }
    var format by remember { mutableStateOf(ExportFormat.PDF) }
    var pendingLeave by remember { mutableStateOf<(() -> Unit)?>(null) }
    // The editor's draft of the page text; a new page starts from its saved text.
    val draft = rememberSaveable(page?.id) { mutableStateOf(page?.exportText) }
    val recognitionPageId = remember { mutableStateOf<String?>(null) }
    val recognitionStarted = remember { mutableStateOf(false) }
    val recognitionTimestamp = remember { mutableLongStateOf(0L) }
    SideEffect {
        handleRecognitionRequest(
            page,
            { recognitionPageId.value = null; recognitionStarted.value = false },
            busy,
            doc,
            recognitionPageId,
            recognitionStarted,
            recognitionTimestamp,
            draft,
        )
    }
    val dirty = page != null && draft.value != page.exportText
    // Leaving the page or the document asks first while the draft holds unsaved edits.
    fun leave(action: () -> Unit) {
        if (dirty) pendingLeave = action else action()
    }
    BackHandler { leave(onBack) }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { leave(onBack) }, enabled = !busy, content = ClairScanAppBlocks.backIcon)
            TextButton(onClick = { leave(onBack) }, enabled = !busy, content = ClairScanAppBlocks.yourDocumentsLabel)
            Spacer(Modifier.weight(1f))
            IconButton(onClick = { renameDraft = doc.title }, enabled = !busy, content = ClairScanAppBlocks.renameIcon)
            Button(onClick = { exporting = true }, enabled = !busy, content = ClairScanAppBlocks.exportButtonContent)
        }
        Text(
            doc.title,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        TabRow(selectedTabIndex = tab, containerColor = Color.Transparent, contentColor = Teal) {
            Tab(tab == 0, { tab = 0 }, text = ClairScanAppBlocks.scanTabLabel, icon = ClairScanAppBlocks.scanTabIcon)
            Tab(tab == 1, { tab = 1 }, text = ClairScanAppBlocks.textTabLabel, icon = ClairScanAppBlocks.textTabIcon)
        }
        Spacer(Modifier.height(12.dp))
        if (page == null) {
            Text(stringResource(R.string.ui_no_pages), color = Muted)
        } else if (tab == 0) {
            val preview by produceState(PreviewLoad(), page.imagePath) {
                value = PreviewLoad()
                value = PreviewLoad(withContext(Dispatchers.IO) { decodeScaledBitmap(page.imagePath, 2048) }, loading = false)
            }
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(18.dp))
                    .border(1.dp, Line, RoundedCornerShape(18.dp))
                    .padding(8.dp),
                contentAlignment = Alignment.Center,
            ) {
                val bitmap = preview.bitmap
                if (bitmap != null) {
                    Image(bitmap.asImageBitmap(), stringResource(R.string.ui_document_preview), Modifier.fillMaxSize())
                } else {
                    Text(stringResource(if (preview.loading) R.string.ui_image_loading else R.string.ui_image_unavailable), color = Muted)
                }
            }
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { leave { onPage(pageIndex - 1) } }, enabled = !busy && pageIndex > 0) {
                    GlyphIcon(Glyph.BACK, stringResource(R.string.ui_previous_page))
                }
                Text(
                    stringResource(R.string.ui_page_position, pageIndex + 1, doc.pages.size),
                    Modifier.weight(1f),
                    color = Muted,
                    textAlign = TextAlign.Center,
                )
                IconButton(onClick = { leave { onPage(pageIndex + 1) } }, enabled = !busy && pageIndex < doc.pages.lastIndex) {
                    GlyphIcon(Glyph.NEXT, stringResource(R.string.ui_next_page))
                }
            }
            // New pages from the scanner or the picker are added to this document.
            Row(Modifier.padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedButton(onClick = { leave(onScan) }, enabled = !busy, content = ClairScanAppBlocks.scanButtonContent)
                Button(onClick = { leave(onImport) }, enabled = !busy, content = ClairScanAppBlocks.importButtonContent)
            }
        } else {
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(stringResource(R.string.ui_proofread), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                OutlinedTextField(
                    value = draft.value.orEmpty(),
                    onValueChange = { draft.value = it },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 220.dp),
                    enabled = !busy,
                    label = { Text(stringResource(R.string.ui_editable_text)) },
                    // Beside a label a placeholder shows only while focused, so the empty hint takes the help's place.
                    supportingText = if (draft.value.isNullOrEmpty()) ClairScanAppBlocks.emptyOcrHint else { { Text(stringResource(R.string.ui_edit_help)) } },
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Button(onClick = { onSaveText(page.id, draft.value.orEmpty()) }, enabled = !busy && dirty) { Text(stringResource(R.string.ui_save_text)) }
                    if (!dirty && page.hasTextEdits) Text(stringResource(R.string.ui_saved), color = Teal, fontWeight = FontWeight.SemiBold)
                }
                if (page.hasTextEdits) {
                    Text(stringResource(R.string.ui_original_kept), color = Muted, style = MaterialTheme.typography.bodySmall)
                }
                OutlinedButton(onClick = { confirmImprove = true }, enabled = !busy, content = ClairScanAppBlocks.improveOcrButtonLabel)
                Text(stringResource(R.string.ui_improve_ocr_hint), color = Muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    if (confirmImprove && page != null) {
        ConfirmDialog(
            onDismiss = { confirmImprove = false },
            onConfirm = {
                confirmImprove = false
                recognitionPageId.value = page.id
                recognitionStarted.value = false
                recognitionTimestamp.longValue = doc.updatedAtMillis
                onImprove(page.id)
            },
            confirm = ClairScanAppBlocks.improveOcrConfirmLabel,
            dismiss = ClairScanAppBlocks.improveOcrCancelLabel,
            title = ClairScanAppBlocks.improveOcrTitle,
            text = ClairScanAppBlocks.improveOcrBody,
        )
    }
    pendingLeave?.let { action ->
        ConfirmDialog(
            onDismiss = { pendingLeave = null },
            onConfirm = { pendingLeave = null; action() },
            confirm = ClairScanAppBlocks.discardContinueLabel,
            dismiss = ClairScanAppBlocks.keepEditingLabel,
            title = ClairScanAppBlocks.unsavedTitle,
            text = ClairScanAppBlocks.unsavedBody,
        )
    }
    renameDraft?.let { name ->
        ConfirmDialog(
            onDismiss = { renameDraft = null },
            onConfirm = { renameDraft = null; onRename(name) },
            confirm = ClairScanAppBlocks.renameSaveLabel,
            dismiss = ClairScanAppBlocks.renameCancelLabel,
            title = ClairScanAppBlocks.renameTitle,
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { renameDraft = it },
                    label = ClairScanAppBlocks.documentNameLabel,
                    singleLine = true,
                )
            },
            // A blank name is refused: Save stays disabled.
            confirmEnabled = name.isNotBlank(),
        )
    }
    if (exporting) {
        ModalBottomSheet(
            onDismissRequest = { exporting = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp)) {
                Text(stringResource(R.string.ui_export_title), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                exportFormats.forEach { (option, title, detail) ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .selectable(option == format, onClick = { format = option })
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = option == format, onClick = null)
                        Spacer(Modifier.width(10.dp))
                        Column {
                            Text(stringResource(title), fontWeight = FontWeight.SemiBold)
                            Text(stringResource(detail), color = Muted, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                Row(Modifier.padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton(
                        onClick = { exporting = false; onExport(format, ExportAction.SHARE) },
                        modifier = Modifier.weight(1f),
                        content = ClairScanAppBlocks.shareButtonLabel,
                    )
                    Button(
                        onClick = { exporting = false; onExport(format, ExportAction.SAVE) },
                        modifier = Modifier.weight(1f),
                        content = ClairScanAppBlocks.saveButtonLabel,
                    )
                }
            }
        }
    }
}

/** A dialog whose dismiss button and outside tap both call [onDismiss]. */
@Composable
private fun ConfirmDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    confirm: @Composable RowScope.() -> Unit,
    dismiss: @Composable RowScope.() -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    confirmEnabled: Boolean = true,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm, enabled = confirmEnabled, content = confirm) },
        dismissButton = { TextButton(onClick = onDismiss, content = dismiss) },
        title = title,
        text = text,
    )
}
