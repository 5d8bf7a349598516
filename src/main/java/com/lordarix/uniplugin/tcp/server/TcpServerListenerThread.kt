/*
 * Runs a TCP listening server on its own thread. run() opens a ServerSocket from the config and
 * reports the start outcome once through resultCallback. It then loops on accept, registering each
 * connection's ClientHandler in activeSessions under a generated id and running it on a cached
 * thread pool. sendMessage, broadcastMessage and removeSession work on that map, so they need
 * run() to have created it first. Any exit from the loop, normal or by error, ends in shutdown().
 */
package com.lordarix.uniplugin.tcp.server

import com.lordarix.uniplugin.tcp.log.Logger
import java.io.IOException
import java.net.BindException
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@Suppress("BlockingMethodInNonBlockingContext")
class TcpServerListenerThread(
    private val server: TcpServerManager,
    private val tcpServerOption: TcpServerConfig?,
    private val messageCallback: ClientMessageCallback,
    private val onErrorCallback: (error: ErrorMessage)->Unit,
    private val resultCallback: (result: ErrorMessage)->Unit) : Thread() {

    private var serverSocket: ServerSocket?=null
    private var executorService: ExecutorService?=null
    private var activeSessions: ConcurrentHashMap<String, ClientHandler>?=null

    /**
     * Ensures resultCallback fires at most once per instance, whichever of success, bind failure
     * or other error comes first.
     */
    private var isResultCallback = false
    private var nextSessionId = 1
    /**
     * Ids count up from "session-1"; once the counter reaches Int.MAX_VALUE it resets to 1 before
     * use, so the highest id issued is "session-2147483646".
     */
    private fun getNewSessionId(): String {
        if (nextSessionId == Int.MAX_VALUE) {
            nextSessionId = 1
        }
        return "session-${nextSessionId++}"
    }

    fun getActiveSessions() :ConcurrentHashMap<String, ClientHandler>?{
        return activeSessions
    }

    override fun run() {
        super.run()
        try {
            // A null config or port throws NullPointerException with serverSocket still null, so
            // the generic catch logs a create error and reports code 9999.
            serverSocket = ServerSocket(
                tcpServerOption!!.listenPort!!,
                tcpServerOption.backlog
            )
            serverSocket!!.reuseAddress = true
            // A nonzero soTimeout also applies to accept(); a timed-out accept just waits again.
            serverSocket!!.soTimeout = tcpServerOption.soTimeout
            serverSocket!!.receiveBufferSize = tcpServerOption.receiveBufferSize
            // The pool and map are created only after the socket is configured, so a failure above
            // leaves both null.
            executorService = Executors.newCachedThreadPool()
            activeSessions = ConcurrentHashMap()

            // A freshly constructed socket is open, so start-up reports code 0 and "Started" here.
            if (!serverSocket!!.isClosed) {
                doResultCallback(ErrorMessage(0, "success"))
                // 回调服务器启动状态
                messageCallback.serverStatusChanged("Started")
            } else {
                doResultCallback(ErrorMessage(
                    9999,
                    "failed"
                ))
            }

            // 循环接收客户端连接
            while (!serverSocket!!.isClosed) {
                // accept() blocks; a shutdown() from another thread closes the socket, which ends
                // the wait with an exception handled below.
                val s = try { serverSocket!!.accept() } catch (e: SocketTimeoutException) { continue }
                // A nonzero soTimeout makes reads on the client socket time out after that many
                // milliseconds.
                s.soTimeout = tcpServerOption.soTimeout
                s.sendBufferSize = tcpServerOption.sendBufferSize
                s.keepAlive = tcpServerOption.tcpKeepAlive
                val sessionId = getNewSessionId()
                val clientHandler =
                    ClientHandler(
                        sessionId, s,
                        server,
                        messageCallback
                    )
                // Registered before it starts running, so sendMessage can find the handler as soon
                // as it executes.
                activeSessions!![sessionId] = clientHandler
                executorService?.execute(clientHandler)

                // 回调客户端已连接
                messageCallback.connected(clientHandler.getSession())
                Logger.info("New client connected: $sessionId")
            }
        } catch (e: BindException) {
            Logger.info("error create tcp server: " + e.message)
            onErrorCallback(ErrorMessage(1000, e.message))
            doResultCallback(ErrorMessage(1000, e.message))
            //调用关闭方法来关闭执行器和清理资源
        } catch (e: Exception) {
            // A null socket means construction failed; an open socket means accept failed on a
            // live server.
            if (serverSocket == null) {
                Logger.info("error create tcp server: " + e.message)
            } else if (serverSocket?.isClosed == false) {
                Logger.info(
                    "error accepting client connection: " + e.message
                )
            }
            // An accept ended by shutdown (socket closed, or already cleared) is no error.
            if (executorService == null || serverSocket?.isClosed == false) {
                onErrorCallback(ErrorMessage(e.message))
                doResultCallback(ErrorMessage(9999, e.message))
            }
        } finally {
            shutdown()
        }
    }

    private fun doResultCallback(msg: ErrorMessage) {
        if (!isResultCallback) {
            resultCallback(msg)
            isResultCallback = true
        }
    }

    /**
     * Synchronized on this thread object; an unknown id does nothing.
     */
    @Synchronized
    fun removeSession(sessionId: String) {
        val clientHandler = activeSessions!!.remove(sessionId)
        if (clientHandler != null) {
            Logger.info("Client disconnected: $sessionId")
            clientHandler.close()
        }
    }

    /**
     * 发送到指定客户端
     */
    fun sendMessage(sessionId:String, data: ByteArray?) {
        // Scans the values for a matching id and sends to the first match; an unknown id sends
        // nothing.
        for (handle in activeSessions!!.values) {
            if (handle.sessionId == sessionId) {
                handle.sendData(data)
                break;
            }
        }
    }

    /**
     * 发送广播
     */
    fun broadcastMessage(data: ByteArray?) {
        for (handler in activeSessions!!.values) {
            handler.sendData(data)
        }
    }

    /**
     * True before run() creates the socket and after shutdown() clears it.
     */
    val isTcpServerClose: Boolean
        get() {
            return if (serverSocket == null) {
                true
            } else {
                serverSocket?.isClosed ?: true
            }
        }

    /**
     * Closes every handler, then the pool, then the listening socket. It returns true at once when
     * the socket is already null, so "Stopped" is reported only once. It returns false on I/O or
     * interrupt errors.
     */
    fun shutdown(): Boolean {
        try {
            if (serverSocket == null) {
                return true
            } else {
                if (activeSessions != null) {
                    for (handler in activeSessions!!.values) {
                        handler.close()
                    }
                    activeSessions!!.clear()
                }
                if (executorService != null) {
                    executorService!!.shutdown()
                    // Waits up to 5 seconds for running handlers before forcing the pool down with
                    // shutdownNow.
                    if (!executorService!!.awaitTermination(
                            5,
                            TimeUnit.SECONDS
                        )
                    ) {
                        executorService!!.shutdownNow()
                    }
                }
                // Read once: the other thread's shutdown may clear the field meanwhile.
                val socket = serverSocket
                if (null != socket) {
                    if (!socket.isClosed) {
                        socket.close()
                        // Cleared only by the call that actually closed the socket.
                        serverSocket = null
                    }
                }
                Logger.info("Server shutdown complete")
                messageCallback.serverStatusChanged("Stopped")
                return true
            }
        } catch (e: IOException) {
            Logger.error("Error during server shutdown: " + e.message)
        } catch (e: InterruptedException) {
            Logger.error("Error during server shutdown: " + e.message)
        }
        return false
    }
}
