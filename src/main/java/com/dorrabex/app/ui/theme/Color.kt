package com.dorrabex.app.ui.theme

import androidx.compose.ui.graphics.Color

// ── Green ─────────────────────────────────────────────────────────────────────
val GreenPrimary      = Color(0xFF2E7D32)
/**
 * Darker green shade, declared alongside the other green values.
 */
val GreenDark         = Color(0xFF1B5E20)
/**
 * Green scheme primaryContainer, paired with OnGreenContainer for text.
 */
val GreenContainer    = Color(0xFFB7E4B9)
val OnGreenContainer  = Color(0xFF0B3D12)

// ── Blue ──────────────────────────────────────────────────────────────────────
val BluePrimary      = Color(0xFF1565C0)
/**
 * The colour behind brandDark.
 */
val BlueDark         = Color(0xFF0D47A1)
/**
 * Light container tones pair with their On* colour for readable text on tinted surfaces.
 */
val BlueContainer    = Color(0xFFBBDEFB)
val OnBlueContainer  = Color(0xFF08306B)
val BlueBackground   = Color(0xFFF3F7FC)   // blue general background
val BlueTextSecondary = Color(0xFF3A5570)  // blue-grey for muted text

// ── Orange ────────────────────────────────────────────────────────────────────
val OrangePrimary      = Color(0xFFEF6C00)
/**
 * Also serves as the orange scheme's secondary colour.
 */
val OrangeDark         = Color(0xFFE65100)
val OrangeContainer    = Color(0xFFFFE0B2)
val OnOrangeContainer  = Color(0xFF5A2A00)
/**
 * Only the orange scheme reads this; the live theme in Theme.kt always applies the blue scheme.
 */
val OrangeBackground   = Color(0xFFFDF6EF)   // orange general background
val OrangeTextSecondary = Color(0xFF7A5230)  // brown for muted text

// ── Semantic ──────────────────────────────────────────────────────────────────
val Teal           = Color(0xFF00796B)
/**
 * secondaryContainer in the green and blue schemes.
 */
val TealContainer  = Color(0xFFB2DFDB)

/**
 * Amber is shared as the tertiary colour by all three schemes.
 */
val Amber          = Color(0xFFF9A825)
val AmberContainer = Color(0xFFFFE9A8)

/**
 * Red error colours are the same in every scheme so warnings look alike whatever the palette.
 */
val ErrorRed       = Color(0xFFC62828)
val ErrorContainer = Color(0xFFFCDAD6)

// ── Backgrounds and surfaces ──────────────────────────────────────────────────
val AppBackground = Color(0xFFF5F7F5)   // green general background
/**
 * The surface colour in all three schemes.
 */
val SurfaceCard   = Color(0xFFFFFFFF)
/**
 * Outline for the green scheme only. Blue and orange set their own.
 */
val OutlineSoft   = Color(0xFFCFD8CF)

// ── Text ──────────────────────────────────────────────────────────────────────
val TextPrimary   = Color(0xFF1A1C1A)
/**
 * onSurfaceVariant in the green scheme only.
 */
val TextSecondary = Color(0xFF44694A)
