/*
 * Holds the update dialog's titles and button labels as module-wide mutable composable slots, each
 * defaulting to a Text that reads its string resource. Because they are vars, code in this module
 * can replace any slot before composition reads it, and the replacement then applies wherever that
 * slot is used.
 */
package com.bravinia.clairscan.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bravinia.clairscan.R

internal var updateSettingsTitle: @Composable () -> Unit = { Text(text = stringResource(id = R.string.update_settings)) }
/**
 * Button labels take a RowScope receiver so they fit a Material button's content lambda directly,
 * while the two titles take no receiver.
 */
internal var closeButtonLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.update_close)) }
internal var downloadButtonLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.update_download)) }
internal var installButtonLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.update_install)) }
internal var cancelButtonLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.ui_cancel)) }
internal var checkButtonLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.update_check)) }
internal var whatsNewTitle: @Composable () -> Unit = { Text(text = stringResource(id = R.string.update_whats_new)) }
internal var continueButtonLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.update_continue)) }
