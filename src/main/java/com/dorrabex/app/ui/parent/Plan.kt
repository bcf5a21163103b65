package com.dorrabex.app.ui.parent

/**
 * Private to this file; current marks the plan shown as the active one.
 */
private data class Plan(
    val name: String,
    val price: String,
    val features: List<String>,
    val current: Boolean
)
