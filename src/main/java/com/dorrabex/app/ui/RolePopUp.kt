/*
 * Navigation option that removes the role entry and everything above it.
 */
package com.dorrabex.app.ui

import androidx.navigation.NavOptionsBuilder

internal val RolePopUp: NavOptionsBuilder.() -> Unit = { popUpTo("role") { inclusive = true } }
