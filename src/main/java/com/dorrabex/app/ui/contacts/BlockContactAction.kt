/*
 * Binds one contact row to a callback that calls decide with approve set to false.
 */
package com.dorrabex.app.ui.contacts

import com.dorrabex.app.data.WpApi

internal class BlockContactAction(
    private val vm: ContactsViewModel,
    private val c: WpApi.ContactRow,
) : () -> Unit {
    override fun invoke() {
        vm.decide(c.id, approve = false)
    }
}
