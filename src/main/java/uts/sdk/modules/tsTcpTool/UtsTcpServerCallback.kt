/*
 * Holds optional listeners for connect, data, disconnect, status and error events; the manager
 * calls each through a safe call, so any left null is skipped.
 */
package uts.sdk.modules.tsTcpTool

import io.dcloud.uts.UTSObject

open class UtsTcpServerCallback (
    open var onConnected: ((sessionInfo: UtsClientSession) -> Unit)? = null,
    open var onReceivedData: ((sessionInfo: UtsClientSession, data: UtsClientMessage) -> Unit)? = null,
    open var onDisconnected: ((sessionInfo: UtsClientSession) -> Unit)? = null,
    open var onServerStatusChanged: ((statusInfo: UtsServerStatusInfo) -> Unit)? = null,
    open var onErrorStr: ((errObj: UtsErrorMessage) -> Unit)? = null,
): UTSObject()
