package com.dorrabex.app.service

import android.telecom.Call
import android.telecom.CallScreeningService
import com.dorrabex.app.data.AppRepository
import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.data.WpApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

/**
 * Allows calls only from Trusted Contacts, and blocks the rest.
 *
 * Unrecognized incoming numbers are recorded as alerts and reported so they
 * can be reviewed/added.
 *
 * Calls that are not incoming are always allowed.
 */
class FamilyCallScreeningService : CallScreeningService() {

    private val scope = CoroutineScope(Dispatchers.IO)

    override fun onScreenCall(callDetails: Call.Details) {
        val direction = callDetails.callDirection
        if (direction != Call.Details.DIRECTION_INCOMING) {
            // Anything other than an incoming call is allowed.
            respondAllow(callDetails)
            return
        }

        val number = callDetails.handle?.schemeSpecificPart
        val settings = SettingsRepository(applicationContext)
        val repo = AppRepository(applicationContext)

        // runBlocking is used because onScreenCall must answer synchronously; the response cannot
        // be sent until the setting and the contact lookup have been read.
        val (enabled, trusted) = runBlocking {
            val e = settings.callScreeningEnabled.first()
            // If screening is off, treat everyone as trusted (no blocking).
            val t = if (!e) true else repo.isNumberAllowed(number)
            e to t
        }

        if (!enabled || trusted) {
            respondAllow(callDetails)
            return
        }

        // Not a trusted contact → block the call.
        val response = CallResponse.Builder()
            .setDisallowCall(true)
            .setRejectCall(true)
            .setSkipCallLog(false)
            .setSkipNotification(true)
            .build()
        // The response is sent before the alert and report run, so slow storage or network work on
        // the IO scope never delays the call decision.
        respondToCall(callDetails, response)

        // Record an alert and report the blocked number.
        scope.launch {
            // A hidden or absent handle yields a null number; the alert still records it, but
            // reportBlockedCall returns early for it.
            val who = number ?: "an unknown number"
            repo.recordAlert(
                "call",
                "Blocked a call",
                "An incoming call from $who was blocked (not in trusted contacts)."
            )
            reportBlockedCall(settings, number)
        }
    }

    /**
     * Reports a blocked number once per number: requests an "Unknown caller"
     * contact for it and uploads a log line.
     */
    private suspend fun reportBlockedCall(settings: SettingsRepository, number: String?) {
        val n = number?.trim().orEmpty()
        if (n.isBlank()) return
        // Dedupe by the last 10 digits.
        val key = n.filter { it.isDigit() }.takeLast(10)
        if (key.isEmpty()) return
        // A number already in the set is neither requested as a contact nor logged again.
        if (settings.reportedBlockedNumbers.first().contains(key)) return

        val token = settings.wpToken.first()
        if (token.isNotBlank()) {
            // Failures are swallowed so one failed upload does not stop the log upload or the
            // dedupe write.
            runCatching {
                WpApi.requestContact(applicationContext, token, "Unknown caller", n)
            }
        }
        // Also upload a log line for the blocked call.
        runCatching {
            WpApi.uploadLog(applicationContext, "call", "Blocked an unknown call from $n")
        }

        // The key is stored even when both uploads failed, so a failed report is never retried.
        settings.addReportedBlockedNumber(key)
    }

    private fun respondAllow(callDetails: Call.Details) {
        respondToCall(callDetails, CallResponse.Builder().build())
    }
}
