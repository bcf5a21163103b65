/*
 * Shows a bold heading with the number of pending contact rows, so an empty list reads as zero
 * requests.
 */
package com.dorrabex.app.ui.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.dorrabex.app.data.WpApi

@Composable
internal fun LazyItemScope.ContactRequestsHeader(
    pending: List<WpApi.ContactRow>,
) {
        Text("Contact requests (${pending.size})", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
}
