package com.dorrabex.app.ui.tasks

import com.dorrabex.app.data.local.TaskEntity

// Click action of a child's pending task: marks it done so a parent can approve it.
class RequestApprovalAction(private val vm: TasksViewModel, private val task: TaskEntity) : () -> Unit {
    /**
     * Each invocation forwards the captured task to vm.submit.
     */
    override fun invoke() {
        vm.submit(task)
    }
}
