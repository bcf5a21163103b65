/*
 * Callback that writes each new text into the shared name state, replacing its value.
 */
package com.dorrabex.app.ui.contacts

import androidx.compose.runtime.MutableState

internal class ParentContactsNameChanged(
    private val name: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        name.value = text
    }
}
