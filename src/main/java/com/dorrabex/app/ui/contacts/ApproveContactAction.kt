/*
 * Binds one contact row to a no-argument callback that approves it through decide.
 */
package com.dorrabex.app.ui.contacts

import com.dorrabex.app.data.WpApi

internal class ApproveContactAction(
    private val vm: ContactsViewModel,
    private val c: WpApi.ContactRow,
) : () -> Unit {
    override fun invoke() {
        vm.decide(c.id, approve = true)
    }
}
