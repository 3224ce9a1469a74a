/*
 * Lists the update flow states, from idle through checking, downloading, verification and errors.
 */
package com.bravinia.clairscan.update

internal enum class UpdatePhase {
    IDLE,
    CHECKING,
    UP_TO_DATE,
    AVAILABLE,
    INCOMPATIBLE,
    DOWNLOADING,
    VERIFYING,
    READY,
    PERMISSION_REQUIRED,
    ERROR,
}
