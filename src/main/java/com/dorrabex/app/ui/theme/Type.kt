package com.dorrabex.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.FontWeight

// ── Typography ────────────────────────────────────────────────────────────────
// Material 3 defaults, with bolder title styles for card and bar headings.
private val base = Typography()

/**
 * Styles not listed keep the Material 3 defaults. Only font weights change, and sizes stay the
 * same.
 */
val appTypography = Typography(
    headlineSmall = base.headlineSmall.copy(fontWeight = FontWeight.Bold),
    titleLarge = base.titleLarge.copy(fontWeight = FontWeight.Bold),
    titleMedium = base.titleMedium.copy(fontWeight = FontWeight.SemiBold),
    titleSmall = base.titleSmall.copy(fontWeight = FontWeight.SemiBold),
)
