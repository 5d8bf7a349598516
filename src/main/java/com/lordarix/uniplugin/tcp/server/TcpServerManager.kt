/*
 * Runs a TCP server on a background listener thread and reports its events to the caller through
 * function callbacks. createTcpServer stores the callbacks, wraps them in a
 * ClientCallbackProcessor that the listener thread calls, and starts that thread. It must run
 * before removeSession, sendMessage, broadcastMessage, getConnectedSessionList or closeTcpServer,
 * because each of these dereferences the listener thread with a non-null assertion. Outgoing data
 * is turned into bytes by the message's data type, or the config's type if the message has none:
 * "hex", "text" or "byte". Unicast sends run on a cached thread pool and broadcasts run on a new
 * thread.
 */
package com.lordarix.uniplugin.tcp.server

import com.lordarix.uniplugin.tcp.log.Logger
import com.lordarix.uniplugin.tcp.util.HexUtil
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class TcpServerManager {
    /**
     * Assigned only in createTcpServer; reading any of these earlier, for example through
     * throwError, throws UninitializedPropertyAccessException.
     */
    private lateinit var onErrorCallback:(ErrorMessage)->Unit
    private lateinit var onMessageCallback:(ClientSession, ClientData)->Unit
    private lateinit var onConnectedCallback:(ClientSession)->Unit
    private lateinit var onDisconnectedCallback:(ClientSession)->Unit
    private lateinit var onServerStatusChanged:(String)->Unit

    /**
     * Becomes true right after the listener thread starts and goes back to false only when
     * closeTcpServer's shutdown succeeds. While it is true, createTcpServer refuses to start
     * another server.
     */
    private var isTcpServerCreated = false

    /**
     * TCP服务的配置，只有TCP服务真正创建之后才有值
     */
    var tcpServerConfig:TcpServerConfig? = null
        private set

    /**
     * Replaced on each successful createTcpServer call. Its active-session map is the only source
     * of ClientHandler objects for sending, broadcasting and listing.
     */
    private var tcpServerListenerThread:TcpServerListenerThread? = null

    /**
     * Each unicast send runs here as a ClientMsgSendHandler task, so sendMessage returns before
     * the write happens. Idle threads are reused and new ones are created as needed.
     */
    private val executorService: ExecutorService = Executors.newCachedThreadPool()

    /**
     * Notifies the caller's error callback before logging, so it depends on createTcpServer having
     * assigned onErrorCallback.
     */
    private fun throwError(msg: String) {
        onErrorCallback(ErrorMessage(msg))
        Logger.error(msg)
    }

    /**
     * 创建TCP服务
     */
    fun createTcpServer(tcpServerConfig: TcpServerConfig?,
                        messageCallback: ((ClientSession, ClientData)->Unit),
                        connectedCallback: (ClientSession)->Unit,
                        disconnectedCallback: (ClientSession)->Unit,
                        serverStatusChanged: (String)->Unit,
                        errorCallback:(ErrorMessage)->Unit,
                        resultCallback: (ErrorMessage)->Unit) {
        // A second start while one is registered only gets code 9999 through resultCallback; the
        // existing server and its callbacks are left untouched.
        if (isTcpServerCreated) {
            resultCallback(ErrorMessage(9999, "TCP服务器运行中，无需重复启动"))
            return
        }
        this.tcpServerConfig = tcpServerConfig
        // A null config is replaced by a default TcpServerConfig with listenPort forced to 0.
        // Send, broadcast and receive later read dataType from this stored object.
        if (this.tcpServerConfig == null) {
            this.tcpServerConfig = TcpServerConfig()
            this.tcpServerConfig!!.listenPort = 0;
        }
        Logger.info("init tcp server listen port: ${this.tcpServerConfig?.listenPort}")
        // The fields must be set before the processor is built below, because it copies these
        // function references into its own fields.
        this.onErrorCallback = errorCallback
        this.onConnectedCallback = connectedCallback
        this.onDisconnectedCallback = disconnectedCallback
        this.onMessageCallback = messageCallback
        this.onServerStatusChanged = serverStatusChanged
        // resultCallback is handed to the listener thread, so this method itself only reports the
        // duplicate-start case.
        tcpServerListenerThread = TcpServerListenerThread(
                this,
                this.tcpServerConfig,
                ClientCallbackProcessor(
                    this,
                        onMessageCallback, onConnectedCallback, onDisconnectedCallback, onServerStatusChanged, onErrorCallback),
                onErrorCallback,
                resultCallback)
        tcpServerListenerThread!!.start()
        isTcpServerCreated = true
    }

    /**
     * Adapts the listener thread's ClientMessageCallback events to the stored function callbacks.
     * It logs connects, disconnects and client errors on the way.
     */
    private class ClientCallbackProcessor(private val server: TcpServerManager,
                                                       private val onMessageCallback:(ClientSession, ClientData)->Unit,
                                                       private val onConnectedCallback: (ClientSession)->Unit,
                                                       private val onDisconnectedCallback:(ClientSession)->Unit,
                                                       private val onServerStatusChanged: (String)->Unit,
                                                       private val onErrorCallback: (ErrorMessage)->Unit) : ClientMessageCallback {
        override fun connected(session: ClientSession) {
            Logger.info("client connected: " + session.host + ", " + session.port)
            onConnectedCallback.invoke(session)
        }

        /**
         * The data type is read from the manager's current config for every packet. "hex" puts the
         * HexUtil string in data, "text" decodes UTF-8 into data, and "byte" passes the raw array
         * in byteData. For any other or null type, neither field is set, but the message callback
         * still fires. On the text path, the !! means a null array throws.
         */
        override fun receivedData(session: ClientSession, data: ByteArray?) {
            val clientData = ClientData()
            clientData.dataType = server.tcpServerConfig?.dataType
            if ("hex".equals(clientData.dataType, ignoreCase = true)) {
                clientData.data = HexUtil.bytesToHex(data)
            } else if ("text".equals(clientData.dataType, ignoreCase = true)) {
                clientData.data = data!!.toString(Charsets.UTF_8)
            } else if ("byte".equals(clientData.dataType, ignoreCase = true)) {
                clientData.byteData = data
            }
            onMessageCallback.invoke(session, clientData)
        }

        /**
         * The session is not used; only the prefixed text reaches the error callback.
         */
        override fun errorStr(session: ClientSession?, errorStr: String?) {
            Logger.error("client error: $errorStr")
            onErrorCallback.invoke(ErrorMessage("client error: $errorStr"))
        }

        override fun disconnected(session: ClientSession) {
            Logger.info("client disconnected: " + session.host + ", " + session.port)
            onDisconnectedCallback.invoke(session)
        }

        override fun serverStatusChanged(status: String) {
            onServerStatusChanged.invoke(status)
        }

    }

    /**
     * An empty id is ignored. Any other id goes to the listener thread, which must already exist.
     */
    fun removeSession(sessionId: String) {
        if (sessionId.isEmpty()) {
            return
        }
        tcpServerListenerThread!!.removeSession(sessionId)
    }

    /**
     * 发送数据
     */
    fun sendMessage(message: ClientUnicastMessage,
                    resultCallback: (Int, String)->Unit) {
        val sessionId = message.sessionId
        // A null or empty sessionId is rejected before any conversion happens.
        if (sessionId == null || sessionId.isEmpty()) {
            resultCallback(9999, "sessionId is empty")
            return
        }
        var dataType = message.dataType
        // Fallback example: the message has a null dataType and the config says "TEXT". The
        // case-insensitive match selects the text branch, so "ab" becomes 2 UTF-8 bytes.
        if (dataType == null || dataType.isEmpty()) {
            dataType = tcpServerConfig?.dataType
        }
        var sendingBytes:ByteArray? = null
        if ("hex".equals(dataType, ignoreCase = true)) {
            val dataStr = message.data
            if (dataStr == null || dataStr.isEmpty()) {
                resultCallback(9999, "data is empty")
                return
            }
            sendingBytes = HexUtil.hexToBytes(dataStr)
        } else if ("text".equals(dataType, ignoreCase = true)) {
            try {
                val dataStr = message.data
                if (dataStr == null || dataStr.isEmpty()) {
                    resultCallback(9999, "data is empty")
                    return
                }
                sendingBytes = dataStr.toByteArray(Charset.forName("UTF-8"))
            } catch (e: UnsupportedEncodingException) {
                Logger.error(e.message)
            }
        } else if ("byte".equals(dataType, ignoreCase = true)) {
            // byteData may be null or empty here; the shared check below rejects it.
            sendingBytes = message.byteData
        } else {
            resultCallback(9999, "data type is not support")
            return
        }
        // This single check covers a null or empty byteData and any hex conversion that produced
        // no bytes.
        if (sendingBytes == null || sendingBytes.isEmpty()) {
            resultCallback(9999, "data is empty")
            return
        }
        var clientHandler:ClientHandler? = null
        // Scans every active handler for a matching sessionId, and the last match wins. The !!
        // throws if the listener thread was never created.
        for (handler in tcpServerListenerThread?.getActiveSessions()?.values!!) {
            if (handler.sessionId == sessionId) {
                clientHandler = handler
            }
        }
        if (clientHandler == null) {
            resultCallback(9999, "session is not existed")
            return
        }
        // The callback runs on a pool thread, not the caller's thread, after the result is logged
        // with the session id.
        executorService.execute(ClientMsgSendHandler(clientHandler, sendingBytes) { code, msg ->
            Logger.info("$sessionId send message result: code=$code, message=$msg")
            resultCallback(code, msg)
        })
    }

    /**
     * Sends one payload to one handler. A false result from sendData is reported as code 9999 with
     * the same "session is not existed" text used for a missing session.
     */
    class ClientMsgSendHandler(
            private val clientHandler: ClientHandler,
            private val data: ByteArray,
            private val resultCallback:(Int, String)->Unit) : Runnable {
        override fun run() {
            if (clientHandler.sendData(data)) {
                resultCallback(0, "success")
            } else {
                resultCallback(9999, "session is not existed")
            }
        }
    }

    /**
     * 广播发送数据
     */
    fun broadcastMessage(message: ClientBroadcastMessage,
                         resultCallback:(ClientSession?, Int, String)->Unit) {
        // Uses the same conversion rules as sendMessage, but failures are reported with a null
        // session because no handler has been chosen yet.
        var dataType = message.dataType
        if (dataType == null || dataType.isEmpty()) {
            dataType = tcpServerConfig?.dataType
        }
        var sendingBytes:ByteArray? = null
        if ("hex".equals(dataType, ignoreCase = true)) {
            val dataStr = message.data
            if (dataStr == null || dataStr.isEmpty()) {
                resultCallback(null, 9999, "data is empty")
                return
            }
            sendingBytes = HexUtil.hexToBytes(dataStr)
        } else if ("text".equals(dataType, ignoreCase = true)) {
            try {
                val dataStr = message.data
                if (dataStr == null || dataStr.isEmpty()) {
                    resultCallback(null, 9999, "data is empty")
                    return
                }
                sendingBytes = dataStr.toByteArray(Charset.forName("UTF-8"))
            } catch (e: UnsupportedEncodingException) {
                Logger.error(e.message)
            }
        } else if ("byte".equals(dataType, ignoreCase = true)) {
            sendingBytes = message.byteData
        } else {
            resultCallback(null, 9999, "data type is not support")
            return
        }
        if (sendingBytes == null || sendingBytes.isEmpty()) {
            resultCallback(null, 9999, "data is empty")
            return
        }
        // Copying the handlers here fixes the recipient set. Clients that connect or leave
        // afterwards do not change the loop in the background thread.
        val clientHandlerList: List<ClientHandler> = ArrayList(
                tcpServerListenerThread?.getActiveSessions()?.values!!)
        // Starts one new thread per broadcast. It fires one callback per handler in list order,
        // with code 0 or 9999 and an empty message. With no sessions, no callback fires at all.
        Thread {
            for (handler in clientHandlerList) {
                if (handler.sendData(sendingBytes)) {
                    resultCallback(handler.getSession(), 0, "")
                } else {
                    resultCallback(handler.getSession(), 9999, "")
                }
            }
        }.start()
    }

    /**
     * 获取连接的状态列表
     */
    fun getConnectedSessionList(): List<ClientSession> {
        // Returns a new list, so changing it does not affect the server's session map. The
        // listener thread must exist.
        val list: MutableList<ClientSession> = ArrayList()
        val clientHandlerList: Collection<ClientHandler> = tcpServerListenerThread?.getActiveSessions()?.values!!
        for (handler in clientHandlerList) {
            list.add(handler.getSession())
        }
        return list
    }

    /**
     * 服务状态
     */
    val isTcpServerAlive: Boolean
        get() = if (tcpServerListenerThread != null) {
            !tcpServerListenerThread!!.isTcpServerClose
        } else false

    /**
     * 关闭服务
     */
    fun closeTcpServer(resultCallback: (Int, String)->Unit) {
        // The flag is cleared only on success, so after a failed shutdown createTcpServer still
        // refuses to start again. The listener thread reference is kept either way.
        val result = tcpServerListenerThread!!.shutdown()
        if (result) {
            resultCallback(0, "success")
            isTcpServerCreated = false
        } else {
            resultCallback(9999, "failed")
        }
    }
}
