package com.dorrabex.app.ui.tasks

import com.dorrabex.app.data.local.TaskEntity

// Maps a list index to the content type of the task at that index.
class TaskContentTypeAt(private val contentType: (TaskEntity) -> Any?, private val items: List<TaskEntity>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index must be a valid position in the list; the content type is computed from that
        // item alone.
        return contentType(items[index])
    }
}
