/*
 * Declares the same five event listeners as untyped UTSCallback fields on a JSON object; the
 * manager here takes the typed callback class instead.
 */
package uts.sdk.modules.tsTcpTool

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

@Suppress("UNUSED_PARAMETER", "UNUSED_VARIABLE")
open class UtsTcpServerCallbackJSONObject: UTSJSONObject() {
	open var onConnected: UTSCallback? = null

	open var onReceivedData: UTSCallback? = null

	open var onDisconnected: UTSCallback? = null

	open var onServerStatusChanged: UTSCallback? = null

	open var onErrorStr: UTSCallback? = null
}
