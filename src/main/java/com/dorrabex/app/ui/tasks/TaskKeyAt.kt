package com.dorrabex.app.ui.tasks

import com.dorrabex.app.data.local.TaskEntity

// Maps a list index to the key of the task at that index.
class TaskKeyAt(private val key: (TaskEntity) -> Any, private val items: List<TaskEntity>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index must be within the list bounds, or an IndexOutOfBoundsException is thrown.
        return key(items[index])
    }
}
