/*
 * Failure reasons carried by UpdateException, whose message is the reason's name.
 */
package com.bravinia.clairscan.update

enum class UpdateError {
    NETWORK,
    INVALID_MANIFEST,
    UNSAFE_URL,
    REDIRECT,
    SIZE_MISMATCH,
    HASH_MISMATCH,
    INVALID_APK,
    WRONG_PACKAGE,
    WRONG_VERSION,
    UNTRUSTED_SIGNATURE,
    INCOMPATIBLE,
    NO_UPDATE,
    STORAGE,
    INSTALLER_UNAVAILABLE,
}
