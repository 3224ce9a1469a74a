package com.bravinia.clairscan

import com.bravinia.clairscan.export.ExportResult
import com.bravinia.clairscan.ui.ExportAction

/** One-shot events for the UI. */
sealed interface AppEvent {
    /** A prepared export together with the action to perform on it. */
    data class ExportReady(val result: ExportResult, val action: ExportAction) : AppEvent

    /** A text message to show. */
    data class Message(val text: String) : AppEvent
}
