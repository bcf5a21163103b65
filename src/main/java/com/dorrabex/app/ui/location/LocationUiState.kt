/*
 * Holds an immutable snapshot of the location screen's state, with defaults for an empty, idle
 * screen.
 */
package com.dorrabex.app.ui.location

import android.location.Location

data class LocationUiState(
    val loading: Boolean = false,
    val location: Location? = null,
    val updatedAt: String = "",
    val childModel: String = "",
    val error: String? = null
)
