package com.lordarix.uniplugin.tcp.server

import java.io.IOException
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 客户端连接处理：reads one client's socket until the connection ends.
 */
class ClientHandler(
    val sessionId: String,
    private val socket: Socket,
    private val server: TcpServerManager,
    private val messageCallback: ClientMessageCallback,
) : Runnable {
    private val session = ClientSession(
        sessionId, socket.inetAddress.hostAddress, socket.port, System.currentTimeMillis())
    private val closed = AtomicBoolean(false)

    fun getSession(): ClientSession = session

    override fun run() {
        try {
            val input = socket.getInputStream()
            val buffer = ByteArray(socket.receiveBufferSize)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) {
                    break
                }
                session.lastActiveTime = System.currentTimeMillis()
                messageCallback.receivedData(session, buffer.copyOf(count))
            }
        } catch (e: IOException) {
            // A connection that the server closed itself is no error.
            if (!closed.get()) {
                messageCallback.errorStr(session, e.message)
            }
        } finally {
            close()
        }
    }

    /**
     * 发送数据: false when nothing could be sent.
     */
    fun sendData(data: ByteArray?): Boolean {
        if (data == null || closed.get()) {
            return false
        }
        return try {
            synchronized(this) {
                socket.getOutputStream().write(data)
                socket.getOutputStream().flush()
            }
            true
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Closes the connection; the first call reports the session disconnected and drops it.
     */
    fun close() {
        if (!closed.compareAndSet(false, true)) {
            return
        }
        try {
            socket.close()
        } catch (_: IOException) {
        }
        // Dropped before it is reported, so the report never finds it still listed.
        server.removeSession(sessionId)
        messageCallback.disconnected(session)
    }
}
