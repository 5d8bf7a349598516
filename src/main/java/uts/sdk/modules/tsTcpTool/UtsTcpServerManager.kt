/*
 * Adapts a native TCP server to the UTS layer: createTcpServer turns the UTS config into a native
 * TcpServerConfig and registers closures that convert native sessions, data and errors into UTS
 * objects before calling the user's listeners. Send and broadcast copy UTS payloads into native
 * messages after rejecting empty ones. The other methods delegate to one native TcpServerManager
 * held for the object's lifetime. Event listeners are wired only by createTcpServer, so no events
 * reach UTS code before it runs.
 */
package uts.sdk.modules.tsTcpTool

import com.lordarix.uniplugin.tcp.server.ClientBroadcastMessage
import com.lordarix.uniplugin.tcp.server.ClientData
import com.lordarix.uniplugin.tcp.server.ClientSession
import com.lordarix.uniplugin.tcp.server.ClientUnicastMessage
import com.lordarix.uniplugin.tcp.server.ErrorMessage
import com.lordarix.uniplugin.tcp.server.TcpServerConfig
import com.lordarix.uniplugin.tcp.server.TcpServerManager
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSNumber
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals

open class UtsTcpServerManager {
    /**
     * Set by createTcpServer; calling it again replaces the stored config and callbacks.
     */
    private var serverConfig: UtsTcpServerConfig? = null
    private var callbackObj: UtsTcpServerCallback? = null
    /**
     * Created with the manager and reused by every call, so all methods act on the same native
     * server.
     */
    private var tcpServer: TcpServerManager = TcpServerManager()

    /**
     * Each native field is force-unwrapped with !!, so a session missing its id, host, port or a
     * timestamp throws NullPointerException instead of producing a partial UtsClientSession.
     */
    private fun parseClientSession(clientSession: ClientSession): UtsClientSession {
        return UtsClientSession(
            sessionId = clientSession.sessionId!!,
            host = clientSession.host!!,
            port = UTSNumber.from(clientSession.port!!),
            lastActiveTime = UTSNumber.from(clientSession.lastActiveTime!!),
            createTime = UTSNumber.from(clientSession.createTime!!)
        )
    }


    /**
     * resultCallback gets the native creation result as code plus message, with a null message
     * turned into an empty string; the event closures below capture the callbackObj parameter
     * directly.
     */
    open fun createTcpServer(serverConfig: UtsTcpServerConfig, callbackObj: UtsTcpServerCallback, resultCallback: ((tcpResult: UtsErrorMessage) -> Unit)?) {
        this.serverConfig = serverConfig
        this.callbackObj = callbackObj

        val onConnectFn = fun(clientSession: ClientSession) {
            callbackObj.onConnected?.invoke(parseClientSession(clientSession))
        }
        val onReceivedDataFn = fun(clientSession: ClientSession, receivedData: ClientData) {
            // Starts with empty text and an empty byte array and fills only the field that matches
            // dataType, so a "byte" message keeps data as "" and a text message keeps byteData
            // empty.
            val message = UtsClientMessage(receivedData.dataType!!, "", UTSArray<Number>())
            if (receivedData.dataType!! == "byte") {
                message.byteData = UTSArray.fromNative(receivedData.byteData!!)
            } else {
                message.data = receivedData.data
            }
            callbackObj.onReceivedData?.invoke(parseClientSession(clientSession), message)
        }
        val onDisconnectedFn = fun(clientSession: ClientSession) {
            callbackObj.onDisconnected?.invoke(parseClientSession(clientSession))
        }
        val onServerStatusChanged = fun(status: String) {
            callbackObj.onServerStatusChanged?.invoke(UtsServerStatusInfo(status))
        }
        val onErrorStr = fun(err: ErrorMessage) {
            val msg = err.msg ?: ""
            callbackObj.onErrorStr?.invoke(UtsErrorMessage(
                code = err.code,
                msg = msg,
            ))
        }

        // Only the first creation result is reported to the caller
        var resultReported: Boolean = false
        val createTcpServerCallback = fun (result: ErrorMessage) {
            if (!resultReported) {
                val msg = result.msg ?: ""
                resultCallback?.let { it(UtsErrorMessage(result.code, msg)) }
            }
            resultReported = true
        }

        val nativeServerConfig = TcpServerConfig()
        // Number.toInt drops any fraction, so a port of 8080.9 becomes 8080.
        nativeServerConfig.listenPort = serverConfig.listenPort.toInt()
        // Each optional setting is copied only when the caller gave it; otherwise the native
        // TcpServerConfig keeps its own default.
        if (serverConfig.dataType != null) {
            nativeServerConfig.dataType = serverConfig.dataType!!
        }
        if (serverConfig.backlog != null) {
            nativeServerConfig.backlog = serverConfig.backlog!!.toInt()
        }
        if (serverConfig.soTimeout != null) {
            nativeServerConfig.soTimeout = serverConfig.soTimeout!!.toInt()
        }
        if (serverConfig.receiveBufferSize != null) {
            nativeServerConfig.receiveBufferSize = serverConfig.receiveBufferSize!!.toInt()
        }
        if (serverConfig.sendBufferSize != null) {
            nativeServerConfig.sendBufferSize = serverConfig.sendBufferSize!!.toInt()
        }
        if (serverConfig.tcpKeepAlive != null) {
            nativeServerConfig.tcpKeepAlive = serverConfig.tcpKeepAlive!!
        }
        // The native manager keeps these closures and calls them later, which is how connection,
        // data, status and error events reach the UTS listeners.
        this.tcpServer.createTcpServer(
            nativeServerConfig,
            messageCallback = onReceivedDataFn,
            connectedCallback = onConnectFn,
            disconnectedCallback = onDisconnectedFn,
            serverStatusChanged = onServerStatusChanged,
            errorCallback = onErrorStr,
            resultCallback = createTcpServerCallback,
        )
    }

    /**
     * An empty payload is rejected here with code 9999 before the native layer sees it; otherwise
     * the native send result is passed through as code and message.
     */
    open fun sendMessage(message: UtsClientUnicastMessage, callback: ((tcpResult: UtsErrorMessage) -> Unit)?) {
        // Both payload fields start empty, and only the one chosen by dataType is filled below.
        val clientMessage = ClientUnicastMessage(message.sessionId, data = "", dataType = message.dataType, byteData = ByteArray(0))
        if (message.dataType == "byte") {
            if (message.byteData == null || numberEquals(message.byteData!!.length, 0)) {
                callback?.let { it(UtsErrorMessage(9999, "byteData is empty")) }
                return
            }
            // Each number goes through toByte, which keeps only the low 8 bits: 255 becomes -1 and
            // 256 becomes 0.
            clientMessage.byteData = ByteArray(message.byteData!!.length.toInt())
            var i: Number = 0
            while (i < message.byteData!!.length) {
                clientMessage.byteData!![i.toInt()] = message.byteData!![i].toByte()
                i++
            }
        } else {
            // Every dataType other than "byte" is treated as text, and both null and "" count as
            // empty.
            if (message.data == null || message.data == "") {
                callback?.let { it(UtsErrorMessage(9999, "data is empty")) }
                return
            }
            clientMessage.data = message.data
        }
        val callbackFn = fun(code: Number, msg: String) {
            callback?.let { it(UtsErrorMessage(code, msg)) }
        }
        this.tcpServer.sendMessage(clientMessage, callbackFn)
    }

    /**
     * Uses the same validation as sendMessage, but with no callback parameter an empty payload
     * just returns without any report.
     */
    open fun broadcastMessage(message: UtsClientBroadcastMessage) {
        val clientMessage = ClientBroadcastMessage(data = "", dataType = message.dataType, byteData = ByteArray(0))
        if (message.dataType == "byte") {
            if (message.byteData == null || numberEquals(message.byteData!!.length, 0)) {
                return
            }
            clientMessage.byteData = ByteArray(message.byteData!!.length.toInt())
            var i: Number = 0
            while (i < message.byteData!!.length) {
                clientMessage.byteData!![i.toInt()] = message.byteData!![i].toByte()
                i++
            }
        } else {
            if (message.data == null || message.data == "") {
                return
            }
            clientMessage.data = message.data
        }
        // Per-client send results are ignored
        val callbackFn = fun(clientSession: ClientSession?, errCode: Number, errMsg: String) {
        }
        this.tcpServer.broadcastMessage(clientMessage, callbackFn)
    }


    /**
     * Delegates straight to the native manager, and no result is reported back.
     */
    open fun removeSession(sessionId: String) {
        this.tcpServer.removeSession(sessionId)
    }

    /**
     * Reads the native server's alive flag directly, with no cached state here.
     */
    open fun isTcpServerAlive(): Boolean {
        return this.tcpServer.isTcpServerAlive
    }

    /**
     * Converts each native session in order; a null entry in the native list throws because of the
     * !! below.
     */
    open fun connectedSessionList(): UtsClientSessionList {
        val clientSessionList: UTSArray<UtsClientSession> = UTSArray<UtsClientSession>()
        val sessionList = this.tcpServer.getConnectedSessionList()
        var i: Number = 0
        while (i < sessionList.size) {
            clientSessionList.push(parseClientSession(sessionList[i.toInt()]!!))
            i++
        }
        return UtsClientSessionList(
            sessionList = clientSessionList,
        )
    }

    /**
     * Closes with an empty callback, so the close result is dropped.
     */
    open fun closeTcpServer() {
        this.closeTcpServerWithCallback(
            resultCallback = {
            }
        )
    }

    /**
     * Forwards the native close code and message unchanged.
     */
    open fun closeTcpServerWithCallback(resultCallback: ((tcpResult: UtsErrorMessage) -> Unit)) {
        val callbackFn = fun(code: Number, msg: String) {
            resultCallback(UtsErrorMessage(code, msg))
        }
        this.tcpServer.closeTcpServer(callbackFn)
    }
}
