/*
 * Callback that writes each new text into the shared number state, replacing its value.
 */
package com.dorrabex.app.ui.contacts

import androidx.compose.runtime.MutableState

internal class ParentContactsNumberChanged(
    private val number: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        number.value = text
    }
}
