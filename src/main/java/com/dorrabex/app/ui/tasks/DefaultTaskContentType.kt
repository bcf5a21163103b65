package com.dorrabex.app.ui.tasks

// Default content type for task list items: none.
object DefaultTaskContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(input: Any?): Any? {
        return null
    }
}
