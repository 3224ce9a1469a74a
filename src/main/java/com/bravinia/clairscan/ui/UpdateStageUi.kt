/*
 * Nine update stages, running from idle through checking, download and verifying to the outcomes.
 */
package com.bravinia.clairscan.ui

enum class UpdateStageUi { IDLE, CHECKING, CURRENT, AVAILABLE, DOWNLOADING, VERIFYING, READY, INCOMPATIBLE, ERROR }
