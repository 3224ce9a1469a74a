/*
 * Events carrying an Intent, either to request install permission or to install the update.
 */
package com.bravinia.clairscan.update

import android.content.Intent

sealed interface UpdateEvent {
    data class PermissionRequired(val intent: Intent) : UpdateEvent
    data class InstallReady(val intent: Intent) : UpdateEvent
}
