/*
 * Drives UtsTcpServerManagerByJs from start to finish over real loopback sockets. Each callback
 * pushes its argument list into a blocking queue chosen by name. The tests wait on these queues
 * for up to five seconds, so events raised on server threads are read in order for each name.
 * start() must run before connect() or any send, and it returns only after the "Started" status.
 * Each test gets a fresh manager and port, and tearDown closes the client sockets and then any
 * server still alive.
 */
package uts.sdk.modules.tsTcpTool

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.DataInputStream
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class UtsTcpServerManagerByJsTest {
    private val manager = UtsTcpServerManagerByJs()
    /**
     * A port the OS reports free: the probe socket is closed at once, so the server can bind it
     * later.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * Concurrent because callbacks write from server threads while the test thread polls.
     */
    private val events = ConcurrentHashMap<String, LinkedBlockingQueue<List<Any?>>>()
    private val clients = ArrayList<Socket>()

    /**
     * The queue is made on first use, whether a callback or a wait gets there first.
     */
    private fun queue(name: String) = events.getOrPut(name) { LinkedBlockingQueue() }

    /**
     * The varargs array is copied into a list so tests can index and destructure it.
     */
    private fun callback(name: String) = UTSCallback { queue(name).add(it.toList()) }

    /**
     * After five seconds a missing event fails the test instead of hanging it.
     */
    private fun <T> BlockingQueue<T>.next(): T = poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no event")

    private fun next(name: String): List<Any?> = queue(name).next()

    private fun start(dataType: String = "text") {
        val config = UtsTcpServerConfigJSONObject()
        config.listenPort = port
        config.dataType = dataType
        val callbacks = UtsTcpServerCallbackJSONObject()
        callbacks.onConnected = callback("connected")
        callbacks.onReceivedData = callback("received")
        callbacks.onDisconnected = callback("disconnected")
        callbacks.onServerStatusChanged = callback("status")
        callbacks.onErrorStr = callback("error")
        // The "result" event is left queued and read only by the test that checks it.
        manager.createTcpServerByJs(config, callbacks, callback("result"))
        assertEquals("Started", (next("status")[0] as UtsServerStatusInfo).status)
    }

    /**
     * A read timeout of 5000 ms stops a socket read from blocking forever, and the returned
     * session comes from onConnected.
     */
    private fun connect(): UtsClientSession {
        val socket = Socket("127.0.0.1", port)
        socket.soTimeout = 5000
        clients.add(socket)
        return next("connected")[0] as UtsClientSession
    }

    /**
     * readFully blocks until exactly count bytes arrive, or throws on end of stream or timeout.
     */
    private fun Socket.read(count: Int): ByteArray {
        val bytes = ByteArray(count)
        DataInputStream(getInputStream()).readFully(bytes)
        return bytes
    }

    /**
     * Builds a unicast message and returns the UtsErrorMessage passed to the send callback.
     */
    private fun send(sessionId: String, dataType: String, data: String? = null, byteData: UTSArray<Number>? = null): UtsErrorMessage {
        val message = UtsClientUnicastMessageJSONObject()
        message.sessionId = sessionId
        message.dataType = dataType
        message.data = data
        message.byteData = byteData
        manager.sendMessageByJs(message, callback("sent"))
        return next("sent")[0] as UtsErrorMessage
    }

    private fun bytes(vararg values: Int): UTSArray<Number> {
        val array = UTSArray<Number>()
        values.forEach { array.push(it) }
        return array
    }

    @After
    fun tearDown() {
        // Clients close first, then the server if a test left it running.
        clients.forEach { it.close() }
        if (manager.isTcpServerAliveByJs()) {
            manager.closeTcpServerByJs()
        }
    }

    @Test
    fun createReportsResultOnceAndEventsAsUtsObjects() {
        start()
        val result = next("result")[0] as UtsErrorMessage
        assertEquals(0, result.code)
        assertEquals("success", result.msg)
        val session = connect()
        // Sessions are numbered from 1 for each server.
        assertEquals("session-1", session.sessionId)
        assertEquals("127.0.0.1", session.host)
        // The session port is the client's local port, which is the remote port from the server's
        // side.
        assertEquals(clients[0].localPort, session.port)

        clients[0].getOutputStream().write("hello".toByteArray())
        val (from, message) = next("received")
        assertEquals("session-1", (from as UtsClientSession).sessionId)
        assertEquals("text", (message as UtsClientMessage).dataType)
        assertEquals("hello", message.data)

        clients[0].close()
        assertEquals("session-1", (next("disconnected")[0] as UtsClientSession).sessionId)
        manager.closeTcpServerByJs()
        assertEquals("Stopped", (next("status")[0] as UtsServerStatusInfo).status)
        // Closing gave no second "result", so creation reports once.
        assertTrue(queue("result").isEmpty())
    }

    @Test
    fun receivedBytesArriveAsNumberArray() {
        start("byte")
        connect()
        clients[0].getOutputStream().write(byteArrayOf(1, -1))
        // Index 0 is the session and index 1 is the message.
        val message = next("received")[1] as UtsClientMessage
        assertEquals("", message.data)
        // Bytes stay signed: 0xFF arrives as the Byte -1, not 255.
        assertEquals(listOf<Number>(1.toByte(), (-1).toByte()), message.byteData)
    }

    @Test
    fun sendsTextHexAndByteData() {
        start()
        val id = connect().sessionId
        assertEquals(0, send(id, "text", "hi").code)
        assertEquals("hi", String(clients[0].read(2)))
        // Hex text "0a0b" is sent as the bytes 10 and 11.
        assertEquals(0, send(id, "hex", "0a0b").code)
        assertArrayEquals(byteArrayOf(10, 11), clients[0].read(2))
        assertEquals(0, send(id, "byte", byteData = bytes(1, 255)).code)
        // The number 255 goes out as the byte 0xFF, which reads back as -1.
        assertArrayEquals(byteArrayOf(1, -1), clients[0].read(2))
    }

    @Test
    fun emptyDataIsRejectedBeforeTheServer() {
        // No server is created: a message that reached it would throw.
        val noData = send("session-1", "text", "")
        // Code 9999 with a reason marks input refused before any server work.
        assertEquals(9999, noData.code)
        assertEquals("data is empty", noData.msg)
        val noBytes = send("session-1", "byte", byteData = bytes())
        assertEquals(9999, noBytes.code)
        assertEquals("byteData is empty", noBytes.msg)
        // Missing byteData is refused like an empty array.
        assertEquals("byteData is empty", send("session-1", "byte").msg)
    }

    @Test
    fun broadcastsToEverySession() {
        start()
        connect()
        connect()
        val message = UtsClientBroadcastMessageJSONObject()
        message.dataType = "byte"
        message.byteData = bytes(7, 8)
        manager.broadcastMessageByJs(message)
        // Each of the two clients reads both bytes.
        clients.forEach { assertArrayEquals(byteArrayOf(7, 8), it.read(2)) }
    }

    @Test
    fun listsRemovesAndReportsAlive() {
        assertFalse(manager.isTcpServerAliveByJs())
        start()
        assertTrue(manager.isTcpServerAliveByJs())
        connect()
        connect()
        val list = manager.connectedSessionListByJs().sessionList
        // Sorted so the check does not depend on list order.
        assertEquals(listOf("session-1", "session-2"), list.map { it.sessionId }.sorted())

        manager.removeSessionByJs("session-1")
        assertEquals("session-1", (next("disconnected")[0] as UtsClientSession).sessionId)
        // A read of -1 means end of stream, so removal also closed the socket.
        assertEquals(-1, clients[0].getInputStream().read())
        assertEquals(listOf("session-2"), manager.connectedSessionListByJs().sessionList.map { it.sessionId })
    }

    @Test
    fun closeWithCallbackReportsSuccess() {
        start()
        connect()
        manager.closeTcpServerWithCallbackByJs(callback("closed"))
        val result = next("closed")[0] as UtsErrorMessage
        assertEquals(0, result.code)
        assertEquals("success", result.msg)
        assertFalse(manager.isTcpServerAliveByJs())
        // Closing the server also ended the open client connection.
        assertEquals(-1, clients[0].getInputStream().read())
    }
}
