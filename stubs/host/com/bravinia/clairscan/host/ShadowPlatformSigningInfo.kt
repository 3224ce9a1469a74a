package com.bravinia.clairscan.host

import android.content.pm.SigningInfo
import org.robolectric.annotation.Implements

/**
 * Host part for the platform's android.content.pm.SigningInfo. Robolectric's own shadow of it
 * answers only from values a test sets, so the signers the platform's package parser found in an
 * APK (PackageManager.getPackageArchiveInfo with GET_SIGNING_CERTIFICATES) read as none. This
 * shadow, registered in robolectric.properties, replaces that one and implements nothing: the
 * platform's own SigningInfo runs, over the signing details it was built with.
 */
@Implements(SigningInfo::class)
class ShadowPlatformSigningInfo
