/*
 * One app-wide, observable flag saying whether the child is online.
 */
package com.dorrabex.app.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// ── Connection state ─────────────────────────────────────────────────────────
object ConnectionState {
    /**
     * This is Compose snapshot state, so composables that read it recompose when it is assigned;
     * it starts as true.
     */
    var childOnline by mutableStateOf(true)
}
