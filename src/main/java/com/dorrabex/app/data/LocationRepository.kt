/*
 * Reads the device's location through LocationManager, either as the freshest cached fix or as one
 * new fix, and returns null instead of throwing. Both methods first check the location permission.
 * getCurrentLocation turns the platform callback into a suspending call, and that callback runs on
 * the main thread.
 */
package com.dorrabex.app.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Looper
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** The device's location from LocationManager; null without a location permission or a fix. */
class LocationRepository(context: Context) {
    private val appContext = context.applicationContext
    private val lm = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Either permission is enough, so coarse alone passes.
     */
    private fun hasPermission(): Boolean =
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
            appContext.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }

    /** The newest of the enabled providers' last known fixes. */
    fun lastKnownLocation(): Location? {
        if (!hasPermission()) return null
        return try {
            // Of a GPS fix at time 1000 and a network fix at 5000, the network fix wins; with no
            // cached fixes the result is null.
            lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            // The permission can be withdrawn between the check and this call.
            null
        }
    }

    /** One fresh fix from the first enabled provider (GPS, then network, then passive). */
    suspend fun getCurrentLocation(): Location? {
        if (!hasPermission()) return null
        // A provider whose enabled check throws counts as disabled; with none enabled the method
        // returns null at once, without waiting.
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
            .firstOrNull { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) } ?: return null
        return try {
            suspendCancellableCoroutine { cont ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val signal = CancellationSignal()
                    // Cancelling the coroutine cancels the platform request, so no request is left
                    // pending.
                    cont.invokeOnCancellation { signal.cancel() }
                    // A null fix from the platform is returned as is; the isActive check keeps a
                    // late callback from resuming a cancelled coroutine.
                    lm.getCurrentLocation(provider, signal, appContext.mainExecutor) { loc ->
                        if (cont.isActive) cont.resume(loc)
                    }
                } else {
                    val listener = object : LocationListener {
                        override fun onLocationChanged(location: Location) {
                            if (cont.isActive) cont.resume(location)
                        }
                        @Deprecated("Deprecated in Java")
                        override fun onStatusChanged(provider: String?, status: Int, extras: android.os.Bundle?) {}
                        override fun onProviderEnabled(provider: String) {}
                        override fun onProviderDisabled(provider: String) {}
                    }
                    // Cancellation removes the listener; after a delivered fix the single update
                    // ends by itself.
                    cont.invokeOnCancellation { lm.removeUpdates(listener) }
                    @Suppress("DEPRECATION")
                    lm.requestSingleUpdate(provider, listener, Looper.getMainLooper())
                }
            }
        } catch (e: SecurityException) {
            null
        }
    }
}
