/*
 * Sums how long each app was in the foreground today, from local midnight to now, from
 * UsageStatsManager daily buckets. todayForegroundByPackage does the query and the summing. The
 * total, the per-set sum and the labelled list all build on it, and each call queries afresh.
 * hasUsageAccess tells whether those queries can return data at all.
 */
package com.dorrabex.app.data

import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import com.dorrabex.app.domain.UsageItem
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Today's app usage (since local midnight) from UsageStatsManager; needs usage access. */
class UsageRepository(context: Context) {
    private val appContext = context.applicationContext
    private val usm = appContext.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
    private val pm: PackageManager = appContext.packageManager

    /** Foreground milliseconds per package since local midnight; packages with no time are left out. */
    private fun todayForegroundByPackage(): Map<String, Long> {
        // Midnight in the default time zone: at 14:30 the window runs from 00:00 to 14:30.
        val start = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        // A null answer counts as no usage.
        val stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, start, System.currentTimeMillis())
            ?: emptyList()
        // A bucket last used before midnight holds no time from today, so it is dropped. Several
        // buckets of one package are added up: 120000 and 30000 ms give 150000.
        return stats.filter { it.lastTimeStamp >= start && it.totalTimeInForeground > 0 }
            .groupBy { it.packageName }
            .mapValues { (_, list) -> list.sumOf { it.totalTimeInForeground } }
    }

    fun totalScreenTimeMs(): Long = todayForegroundByPackage().values.sum()

    /**
     * Packages in pkgs with no time today add nothing, and an empty set gives 0.
     */
    fun foregroundMsForPackages(pkgs: Set<String>): Long =
        todayForegroundByPackage().filterKeys { it in pkgs }.values.sum()

    fun hasUsageAccess(): Boolean {
        val ops = appContext.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The check is for this app's own uid and package; the NoThrow form returns a mode
            // rather than throwing.
            ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), appContext.packageName)
        } else {
            @Suppress("DEPRECATION")
            ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), appContext.packageName)
        }
        // MODE_DEFAULT defers to the permission itself.
        if (mode == AppOpsManager.MODE_DEFAULT) {
            return appContext.checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS) ==
                PackageManager.PERMISSION_GRANTED
        }
        // Any other mode, such as ignored or errored, means no access.
        return mode == AppOpsManager.MODE_ALLOWED
    }

    /** Today's apps by foreground time, longest first, with label and icon when the app is installed. */
    suspend fun todayUsage(): List<UsageItem> = withContext(Dispatchers.IO) {
        // A package that is no longer installed keeps its package name as the label and gets no
        // icon.
        todayForegroundByPackage().map { (pkg, ms) ->
            val info = runCatching { pm.getApplicationInfo(pkg, 0) }.getOrNull()
            UsageItem(
                packageName = pkg,
                label = info?.let { pm.getApplicationLabel(it).toString() } ?: pkg,
                icon = info?.let { runCatching { pm.getApplicationIcon(it) }.getOrNull() },
                totalTimeMs = ms,
            )
        }.sortedByDescending { it.totalTimeMs }
    }
}
