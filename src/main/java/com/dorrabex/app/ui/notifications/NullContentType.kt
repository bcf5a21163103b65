package com.dorrabex.app.ui.notifications

// Content type for list items: always null.
object NullContentType : (Any?) -> Any? {
    /**
     * Every item shares one content type, so any row can reuse any other's composition.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
