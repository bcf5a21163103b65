package com.dorrabex.app.data

import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import androidx.datastore.preferences.core.edit
import com.dorrabex.app.data.local.AppDatabase
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager

/** Fresh Room file and empty settings for each test (both are process-wide singletons). */
fun resetDataLayer(ctx: Context) {
    // Close the cached instance before clearing the field and deleting its file, so no open
    // connection is left on the file removed next.
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
    ctx.deleteDatabase("family_shield.db")
    // Removes every stored key from the app's settings DataStore, so one test's settings never
    // reach the next.
    runBlocking { ctx.dataStore.edit { it.clear() } }
}

/** Registers each package as installed with a launcher activity; the label is the last name part. */
fun installLaunchable(ctx: Context, vararg pkgs: String) {
    val spm = shadowOf(ctx.packageManager)
    for (pkg in pkgs) {
        // For example, "com.example.game" gets the label "game".
        val label = pkg.substringAfterLast('.')
        val ai = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        spm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ai })
        // Without this MAIN/LAUNCHER entry the package is installed but has no launcher activity.
        spm.addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply {
                nonLocalizedLabel = label
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = ai }
            },
        )
    }
}

/** Adds today's foreground time of a package to the shadow UsageStatsManager. */
fun addUsageToday(ctx: Context, pkg: String, ms: Long) {
    // The span ends now and lasts exactly ms, matching the foreground total given.
    val now = System.currentTimeMillis()
    shadowOf(ctx.getSystemService(UsageStatsManager::class.java)).addUsageStats(
        UsageStatsManager.INTERVAL_DAILY,
        ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg)
            .setFirstTimeStamp(now - ms).setLastTimeStamp(now).setTotalTimeInForeground(ms).build(),
    )
}

/** Runs main-looper work (viewModelScope) until the condition holds, for at most 5 s. */
fun idleUntil(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 5_000
    while (!cond()) {
        // Throws after 5 s, so a condition that never holds fails the test instead of hanging it.
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        shadowOf(Looper.getMainLooper()).idle()
        // The pause gives other threads, such as IO dispatcher work, time to post results between
        // idles.
        Thread.sleep(10)
    }
}
