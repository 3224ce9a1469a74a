/*
 * Holds shared Compose UI pieces as lambda fields on one singleton object, and screens pass them
 * into component slots such as button content, dialog titles, tab labels and lazy-grid items. Each
 * field is created once, so every caller gets the same lambda object. The string lookup runs
 * inside the lambda when it is composed, so the text follows the current locale and configuration.
 * The receiver type on each field decides where it fits: RowScope for button-style slots,
 * LazyGridItemScope for grid items, and no receiver for plain icon or text slots.
 */
package com.bravinia.clairscan.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravinia.clairscan.R

// Shared composable content blocks used by the screens in ClairScanApp.kt
object ClairScanAppBlocks {
    /**
     * The icon has no visible label, so the content description from resources is what
     * accessibility services read for it.
     */
    internal val backIcon: @Composable () -> Unit = {
        GlyphIcon(Glyph.BACK, contentDescription = stringResource(R.string.ui_back))
    }
    internal val settingsIcon: @Composable () -> Unit = {
        GlyphIcon(Glyph.SETTINGS, contentDescription = stringResource(R.string.update_settings))
    }
    /**
     * The RowScope receiver means this compiles only where the slot provides a Row scope, which is
     * the case for button content lambdas.
     */
    internal val yourDocumentsLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ui_your_documents), fontWeight = FontWeight.SemiBold)
    }
    internal val renameIcon: @Composable () -> Unit = {
        GlyphIcon(Glyph.EDIT, contentDescription = stringResource(R.string.ui_rename))
    }
    /**
     * The icon is tinted white and fixed at 20dp, with an 8dp gap before the label, so both sit on
     * one line inside the caller's Row.
     */
    internal val exportButtonContent: @Composable RowScope.() -> Unit = {
        GlyphIcon(Glyph.EXPORT, tint = Color.White, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.ui_export))
    }
    /**
     * The title, body, confirm and cancel blocks below make up the text for the improve-OCR
     * confirmation prompt.
     */
    internal val improveOcrTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.ui_improve_ocr_title))
    }
    internal val improveOcrBody: @Composable () -> Unit = {
        Text(stringResource(R.string.ui_improve_ocr_body))
    }
    internal val improveOcrConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ui_improve_ocr_confirm))
    }
    /**
     * This uses the same ui_cancel resource as renameCancelLabel, so changing that string changes
     * both prompts.
     */
    internal val improveOcrCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ui_cancel))
    }
    /**
     * The title, body and two action labels here form the unsaved-changes prompt, with keep
     * editing and discard-and-continue as its two choices.
     */
    internal val unsavedTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.ui_unsaved_title))
    }
    internal val unsavedBody: @Composable () -> Unit = {
        Text(stringResource(R.string.ui_unsaved_body))
    }
    internal val keepEditingLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ui_keep_editing))
    }
    internal val discardContinueLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ui_discard_continue))
    }
    /**
     * Meant to be placed as a single item in the library's lazy grid, as the header above the
     * document cards.
     */
    internal val libraryHeader: @Composable LazyGridItemScope.() -> Unit = {
        Column {
            // A letter spacing of -1sp tightens the large headline.
            Text(
                stringResource(R.string.ui_library_title),
                style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = (-1).sp
            )
            Spacer(Modifier.height(7.dp))
            Text(
                stringResource(R.string.ui_library_subtitle),
                color = Muted,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
    /**
     * The clip and the border use the same 22dp rounded shape, so the 1dp outline follows the
     * clipped corners. The padding comes after the border in the chain, so the 24dp inset sits
     * inside the outline.
     */
    internal val emptyLibrary: @Composable LazyGridItemScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .border(1.dp, Line, RoundedCornerShape(22.dp))
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            PaperIllustration(Modifier.size(82.dp))
            Spacer(Modifier.height(12.dp))
            Text(
                stringResource(R.string.ui_empty_title),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(8.dp))
            // The body width is capped at 400dp so the centred text does not spread across a wide
            // grid cell.
            Text(
                stringResource(R.string.ui_empty_body),
                color = Muted,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier.widthIn(max = 400.dp)
            )
        }
    }
    /**
     * A centred, muted row with a 15dp lock glyph. The 6dp top padding separates it from the grid
     * item above.
     */
    internal val localStorageNote: @Composable LazyGridItemScope.() -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
        ) {
            GlyphIcon(Glyph.LOCK, tint = Muted, modifier = Modifier.size(15.dp))
            Spacer(Modifier.width(7.dp))
            Text(stringResource(R.string.ui_local_storage), color = Muted, style = MaterialTheme.typography.labelMedium)
        }
    }
    /**
     * Unlike the import and export buttons, the scan icon is tinted Teal rather than white, and
     * the label is semibold.
     */
    internal val scanButtonContent: @Composable RowScope.() -> Unit = {
        GlyphIcon(Glyph.SCAN, tint = Teal, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.ui_scan), fontWeight = FontWeight.SemiBold)
    }
    /**
     * The gap here is 7dp, while export uses 8dp, so the two buttons are not spaced identically.
     */
    internal val importButtonContent: @Composable RowScope.() -> Unit = {
        GlyphIcon(Glyph.IMPORT, tint = Color.White, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(7.dp))
        Text(stringResource(R.string.ui_import))
    }
    /**
     * The "OCR" text is a literal, not a string resource, so it stays the same in every locale.
     */
    internal val ocrBadge: @Composable () -> Unit = {
        Text("OCR", modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = Teal, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
    /**
     * Scan and text tabs each come as a label and icon pair, and both icons are sized to 17dp.
     */
    internal val scanTabLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.ui_scan_tab))
    }
    internal val scanTabIcon: @Composable () -> Unit = {
        GlyphIcon(Glyph.DOCUMENT, modifier = Modifier.size(17.dp))
    }
    internal val textTabLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.ui_text_tab))
    }
    /**
     * This reuses the EDIT glyph that renameIcon shows, at a smaller fixed size.
     */
    internal val textTabIcon: @Composable () -> Unit = {
        GlyphIcon(Glyph.EDIT, modifier = Modifier.size(17.dp))
    }
    internal val improveOcrButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ui_improve_ocr), fontWeight = FontWeight.SemiBold)
    }
    /**
     * A plain text block to show in place of recognised text when there is none.
     */
    internal val emptyOcrHint: @Composable () -> Unit = {
        Text(stringResource(R.string.ui_empty_ocr))
    }
    internal val renameTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.ui_rename))
    }
    /**
     * This is the label slot for the rename field, separate from renameTitle even though both are
     * short text blocks.
     */
    internal val documentNameLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.ui_document_name))
    }
    internal val renameSaveLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ui_save))
    }
    internal val renameCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ui_cancel))
    }
    internal val shareButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ui_share))
    }
    /**
     * This reads the same ui_save resource as renameSaveLabel, so the two labels always match.
     */
    internal val saveButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ui_save))
    }
}
