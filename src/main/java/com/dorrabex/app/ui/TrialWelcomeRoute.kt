/*
 * Starts a trial from the welcome screen: a fresh install id and the app version go to
 * WpApi.softRegister on the IO dispatcher, then the result either routes to the expired screen or
 * saves the id and start time and opens role selection. Both routes pop the trial entry
 * inclusively.
 */
package com.dorrabex.app.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.data.WpApi
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class TrialWelcomeRoute(
    private val scope: CoroutineScope,
    private val nav: NavHostController,
    private val settings: SettingsRepository,
    private val context: Context,
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        TrialWelcomeScreen(onStart = {
            // 16 hex characters taken from a random UUID
            val installId = UUID.randomUUID().toString().replace("-", "").take(16)
            scope.launch {
                // The version falls back to "1.0" when it is null or the lookup throws.
                val ver = try { context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0" } catch (_: Throwable) { "1.0" }
                val status = withContext(Dispatchers.IO) {
                    // Any exception becomes "error", which is neither "ok" nor "trial_expired", so
                    // the trial still starts but soft registration stays unset.
                    runCatching { WpApi.softRegister(context, installId, ver) }.getOrElse { "error" }
                }
                if (status == "trial_expired") {
                    nav.navigate("trial_expired") { popUpTo("trial") { inclusive = true } }
                    return@launch
                }
                settings.setInstallId(installId)
                settings.setTrialStartedAt(System.currentTimeMillis())
                if (status == "ok") settings.setSoftRegistered(true)
                nav.navigate("role") { popUpTo("trial") { inclusive = true } }
            }
        })
    }
}
