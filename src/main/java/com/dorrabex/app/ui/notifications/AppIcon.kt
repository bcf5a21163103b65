package com.dorrabex.app.ui.notifications

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Android
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap

/**
 * The installed app's icon; a package that is not installed here (e.g. a child's app shown on the
 * parent phone) or an icon that cannot be drawn gets a plain placeholder.
 */
@Composable
fun AppIcon(context: Context, packageName: String, modifier: Modifier = Modifier, contentDescription: String?) {
    val bitmap = remember(packageName) {
        runCatching { context.packageManager.getApplicationIcon(packageName).toBitmap().asImageBitmap() }.getOrNull()
    }
    if (bitmap != null) {
        Image(bitmap = bitmap, contentDescription = contentDescription, modifier = modifier)
    } else {
        Icon(Icons.Default.Android, contentDescription = contentDescription, modifier = modifier, tint = MaterialTheme.colorScheme.primary)
    }
}
