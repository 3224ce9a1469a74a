// Stand-in for Play services' GoogleApiAvailability (com.google.android.gms.common, not in the
// served play-services-basement): Play services count as available when their package is installed.
package com.google.android.gms.common

import android.content.Context
import android.content.pm.PackageManager

class GoogleApiAvailability private constructor() {
    /**
     * The real class can also return SERVICE_DISABLED or SERVICE_VERSION_UPDATE_REQUIRED; this one
     * never does.
     */
    fun isGooglePlayServicesAvailable(context: Context): Int = try {
        context.packageManager.getPackageInfo("com.google.android.gms", 0)
        ConnectionResult.SUCCESS
    } catch (missing: PackageManager.NameNotFoundException) {
        ConnectionResult.SERVICE_MISSING
    }

    companion object {
        private val instance = GoogleApiAvailability()

        fun getInstance() = instance
    }
}
