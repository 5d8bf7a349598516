/*
 * Adapts UtsTcpServerManager for script callers by converting JSON-object parameters into the
 * native config, message and callback types and passing them to the inherited server methods.
 * Optional script callbacks are turned into native callbacks before each call; the remaining
 * methods forward directly without conversion.
 */
package uts.sdk.modules.tsTcpTool

import io.dcloud.uts.UTSCallback

open class UtsTcpServerManagerByJs : UtsTcpServerManager() {

    open fun createTcpServerByJs(
        serverConfig: UtsTcpServerConfigJSONObject,
        callbackObj: UtsTcpServerCallbackJSONObject,
        resultCallback: UTSCallback?
    ) {
        // UtsTcpServerConfigJSONObject 和 UtsTcpServerConfig 类型对齐
        val serverConfigObj = UtsTcpServerConfig(
            serverConfig.listenPort,
            serverConfig.dataType,
            serverConfig.tcpKeepAlive,
            serverConfig.backlog,
            serverConfig.soTimeout,
            serverConfig.receiveBufferSize,
            serverConfig.sendBufferSize
        )

        // Each script handler may be null; in that case the safe call skips it and the event is
        // dropped. The trailing Unit makes each lambda return Unit whatever invoke returns.
        val nativeObj = UtsTcpServerCallback(
            onConnected = { sessionInfo ->
                callbackObj.onConnected?.invoke(sessionInfo)
                Unit
            },
            onReceivedData = { sessionInfo, sessionMessage ->
                callbackObj.onReceivedData?.invoke(sessionInfo, sessionMessage)
                Unit
            },
            onDisconnected = { sessionInfo ->
                callbackObj.onDisconnected?.invoke(sessionInfo)
                Unit
            },
            onServerStatusChanged = { serverInfo ->
                callbackObj.onServerStatusChanged?.invoke(serverInfo)
                Unit
            },
            onErrorStr = { message ->
                callbackObj.onErrorStr?.invoke(message)
                Unit
            },
        )

        // When resultCallback is null, errorMessageCallback is also null and createTcpServer
        // receives null.
        val errorMessageCallback = resultCallback?.wrapCallbackWithParamAndUnit()
        createTcpServer(serverConfigObj, nativeObj, errorMessageCallback)
    }

    open fun sendMessageByJs(
        message: UtsClientUnicastMessageJSONObject,
        callback: UTSCallback?,
    ) {
        // Positional mapping again; sessionId selects the single target session, which the
        // broadcast variant has no field for.
        val messageObj = UtsClientUnicastMessage(
            message.sessionId,
            message.dataType,
            message.data,
            message.byteData
        )
        val errorMessageCallback = callback?.wrapCallbackWithParamAndUnit()
        sendMessage(messageObj, errorMessageCallback)
    }

    open fun broadcastMessageByJs(message: UtsClientBroadcastMessageJSONObject) {
        // No session id is copied, so the message is handed to broadcastMessage.
        val messageObj = UtsClientBroadcastMessage(
            message.dataType,
            message.data,
            message.byteData
        )
        broadcastMessage(messageObj)
    }

    open fun removeSessionByJs(sessionId: String) {
        removeSession(sessionId)
    }

    open fun isTcpServerAliveByJs(): Boolean {
        return isTcpServerAlive()
    }

    open fun connectedSessionListByJs(): UtsClientSessionList {
        return connectedSessionList()
    }

    open fun closeTcpServerByJs() {
        closeTcpServer()
    }

    open fun closeTcpServerWithCallbackByJs(
        resultCallback: UTSCallback,
    ) {
        // resultCallback is non-null here, so it is always wrapped, unlike the nullable callbacks
        // above.
        val errorMessageCallback = resultCallback.wrapCallbackWithParamAndUnit()
        closeTcpServerWithCallback(errorMessageCallback)
    }

}
