/*
 * Uploads the queued text through WpApi.uploadLog and returns its result.
 */
package com.dorrabex.app

import com.dorrabex.app.data.WpApi

class ConnectivityUpload(private val app: DorraBexApp, private val queued: String) {
    fun upload() = WpApi.uploadLog(app, "connectivity", queued)
}
