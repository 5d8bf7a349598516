/*
 * Runs the TCP server core end to end over loopback sockets. Each createTcpServer callback feeds
 * its own blocking queue, and every test drains those queues with a five-second limit, so an
 * expected event that never comes fails the test instead of hanging it. Client sockets opened by
 * connect are kept so that tearDown can close them, and tearDown also closes the server if it is
 * still alive. Sessions are expected to be named session-1, session-2 and so on in connection
 * order, and the numbering starts again after the server is recreated.
 */
package com.lordarix.uniplugin.tcp.server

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
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * JUnit builds a new instance for each test method, so the server and the queues start empty every
 * time.
 */
class TcpServerManagerTest {
    private val server = TcpServerManager()
    private val connected = LinkedBlockingQueue<ClientSession>()
    private val received = LinkedBlockingQueue<ClientData>()
    private val disconnected = LinkedBlockingQueue<ClientSession>()
    private val status = LinkedBlockingQueue<String>()
    /**
     * Error reports from the server, checked by code and message.
     */
    private val errors = LinkedBlockingQueue<ErrorMessage>()
    /**
     * Completion result of each createTcpServer call: code 0 with "success", or a failure code.
     */
    private val results = LinkedBlockingQueue<ErrorMessage>()
    /**
     * Every client opened by connect, including those held in local variables, so tearDown can
     * close them all.
     */
    private val clients = ArrayList<Socket>()
    /**
     * Port of the current server, set by create and used by connect.
     */
    private var port = 0

    /**
     * The default port is found afresh on each call by binding port 0 and closing that socket
     * before the server binds the same number.
     */
    private fun create(dataType: String = "text", listenPort: Int = ServerSocket(0).use { it.localPort }, soTimeout: Int = 0) {
        port = listenPort
        val config = TcpServerConfig()
        config.listenPort = listenPort
        config.dataType = dataType
        config.soTimeout = soTimeout
        // The callbacks are, in order: received data, connected, disconnected, status, error and
        // create result; each only records into its queue.
        server.createTcpServer(config, { _, data -> received.add(data) }, { connected.add(it) },
            { disconnected.add(it) }, { status.add(it) }, { errors.add(it) }, { results.add(it) })
    }

    /**
     * Waits for "Started", so a connect made right after finds the port listening.
     */
    private fun start(dataType: String = "text") {
        create(dataType)
        assertEquals("Started", status.next())
    }

    /**
     * Connects over loopback; the five-second read timeout stops a missing reply from blocking the
     * test forever.
     */
    private fun connect(): Socket {
        val socket = Socket("127.0.0.1", port)
        socket.soTimeout = 5000
        clients.add(socket)
        return socket
    }

    /**
     * Waits up to five seconds; the null that poll returns on timeout becomes an AssertionError.
     */
    private fun <T> BlockingQueue<T>.next(): T = poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no event")

    /**
     * readFully blocks until exactly count bytes arrive, since a single read may return fewer.
     */
    private fun Socket.read(count: Int): ByteArray {
        val bytes = ByteArray(count)
        DataInputStream(getInputStream()).readFully(bytes)
        return bytes
    }

    /**
     * The queue lets the test wait for the send result however its callback is delivered, then
     * returns it as (code, msg).
     */
    private fun send(message: ClientUnicastMessage): Pair<Int, String> {
        val result = LinkedBlockingQueue<Pair<Int, String>>()
        server.sendMessage(message) { code, msg -> result.add(code to msg) }
        return result.next()
    }

    @After
    fun tearDown() {
        clients.forEach { it.close() }
        // Only a live server is closed, so tests that stopped it or never started it are left as
        // they are.
        if (server.isTcpServerAlive) {
            server.closeTcpServer { _, _ -> }
        }
    }

    @Test
    fun createsOnceClosesAndCreatesAgain() {
        start()
        val first = results.next()
        assertEquals(0, first.code)
        assertEquals("success", first.msg)
        assertTrue(server.isTcpServerAlive)

        // A second create while the server runs must answer 9999 with the already-running message
        // instead of binding again.
        create(listenPort = port)
        val again = results.next()
        assertEquals(9999, again.code)
        assertEquals("TCP服务器运行中，无需重复启动", again.msg)

        val client = connect()
        connected.next()
        val closed = LinkedBlockingQueue<Pair<Int, String>>()
        // Closing with a client attached must answer success, report "Stopped" and end the
        // client's stream, so its read returns -1.
        server.closeTcpServer { code, msg -> closed.add(code to msg) }
        assertEquals(0 to "success", closed.next())
        assertEquals("Stopped", status.next())
        assertFalse(server.isTcpServerAlive)
        assertEquals(-1, client.getInputStream().read())

        // Clears what is left over, so the restart's "Started" and result are the next items seen.
        status.clear()
        results.clear()
        start()
        assertEquals(0, results.next().code)
        connect()
        // Session numbering starts over after the restart.
        assertEquals("session-1", connected.next().sessionId)
    }

    @Test
    fun clientTimeoutLeavesTheServerListeningWhileNoClientComes() {
        // Only client connections may time out: with no client for 600 ms, the 200 ms soTimeout
        // must leave the server alive and queue no error.
        create(soTimeout = 200)
        assertEquals("Started", status.next())
        Thread.sleep(600)
        assertTrue(server.isTcpServerAlive)
        assertTrue(errors.isEmpty())
        connect()
        assertEquals("session-1", connected.next().sessionId)
    }

    @Test
    fun portInUseReportsErrorAndResult1000() {
        // use keeps the port taken until the checks are done; the failure must come back as code
        // 1000 both as the result and as an error.
        ServerSocket(0).use { taken ->
            create(listenPort = taken.localPort)
            assertEquals(1000, results.next().code)
            assertEquals(1000, errors.next().code)
        }
    }

    @Test
    fun connectedClientIsReportedAndListed() {
        start()
        // Taken before connecting, so createTime must not be earlier.
        val before = System.currentTimeMillis()
        val client = connect()
        val session = connected.next()
        assertEquals("session-1", session.sessionId)
        assertEquals("127.0.0.1", session.host)
        // The session's port is the client's local port, the remote end as the server sees it.
        assertEquals(client.localPort, session.port)
        assertTrue(session.createTime >= before)
        // No data has arrived yet, so lastActiveTime still equals createTime.
        assertEquals(session.createTime, session.lastActiveTime)
        assertEquals(listOf("session-1"), server.getConnectedSessionList().map { it.sessionId })

        connect()
        assertEquals("session-2", connected.next().sessionId)
        assertEquals(2, server.getConnectedSessionList().size)
    }

    @Test
    fun receivedDataIsDecodedPerConfiguredType() {
        // Each type starts a fresh server on a new port; closing it and clearing status at the end
        // of each pass lets the next "Started" be read.
        for (type in listOf("text", "hex", "byte")) {
            start(type)
            val client = connect()
            val session = connected.next()
            // Seven UTF-8 bytes: 你 E4 BD A0, 好 E5 A5 BD, A 41, which the hex case expects as
            // upper-case pairs with no separator.
            client.getOutputStream().write("你好A".toByteArray())
            val data = received.next()
            assertEquals(type, data.dataType)
            when (type) {
                "text" -> assertEquals("你好A", data.data)
                "hex" -> assertEquals("E4BDA0E5A5BD41", data.data)
                "byte" -> assertArrayEquals("你好A".toByteArray(), data.byteData)
            }
            // Receiving data may only move lastActiveTime forward from createTime.
            assertTrue(server.getConnectedSessionList()[0].lastActiveTime >= session.createTime)
            server.closeTcpServer { _, _ -> }
            assertEquals("Stopped", status.next())
            status.clear()
        }
    }

    @Test
    fun sendsTextHexAndBytesToOneSession() {
        start()
        val client = connect()
        val other = connect()
        // The first reported session is taken to be client's, and the second to be other's.
        val id = connected.next().sessionId
        connected.next()
        assertEquals(0 to "success", send(ClientUnicastMessage(id, "hi", "text")))
        assertEquals("hi", String(client.read(2)))
        // "0aff" decodes to the bytes 10 and -1, because 0xFF is signed in a Kotlin Byte.
        assertEquals(0 to "success", send(ClientUnicastMessage(id, "0aff", "hex")))
        assertArrayEquals(byteArrayOf(10, -1), client.read(2))
        assertEquals(0 to "success", send(ClientUnicastMessage(id, dataType = "byte", byteData = byteArrayOf(1, 2))))
        assertArrayEquals(byteArrayOf(1, 2), client.read(2))
        // A message without a type takes the server's
        assertEquals(0 to "success", send(ClientUnicastMessage(id, "ok")))
        // The untyped message went out as text, the server's configured type.
        assertEquals("ok", String(client.read(2)))
        // other must receive nothing: after 200 ms its read times out and throws, which counts as
        // a failure.
        other.soTimeout = 200
        assertTrue(runCatching { other.getInputStream().read() }.isFailure)
    }

    @Test
    fun sendRejectsBadMessages() {
        start()
        connect()
        val id = connected.next().sessionId
        // Each bad field gives 9999 with its own message, and empty data is refused for every
        // type, including an empty byte array.
        assertEquals(9999 to "sessionId is empty", send(ClientUnicastMessage("", "hi", "text")))
        assertEquals(9999 to "data is empty", send(ClientUnicastMessage(id, "", "text")))
        assertEquals(9999 to "data is empty", send(ClientUnicastMessage(id, "", "hex")))
        assertEquals(9999 to "data is empty", send(ClientUnicastMessage(id, dataType = "byte", byteData = ByteArray(0))))
        // json is not one of text, hex or byte.
        assertEquals(9999 to "data type is not support", send(ClientUnicastMessage(id, "hi", "json")))
        // session-9 was never connected.
        assertEquals(9999 to "session is not existed", send(ClientUnicastMessage("session-9", "hi", "text")))
    }

    @Test
    fun broadcastReachesEverySession() {
        start()
        // This local list shadows the clients field, but connect still records each socket there
        // for tearDown.
        val clients = listOf(connect(), connect())
        connected.next()
        connected.next()
        val results = LinkedBlockingQueue<Triple<String?, Int, String>>()
        // The callback runs once per session, with that session, code 0 and an empty msg.
        server.broadcastMessage(ClientBroadcastMessage("all", "text")) { session, code, msg ->
            results.add(Triple(session?.sessionId, code, msg))
        }
        clients.forEach { assertEquals("all", String(it.read(3))) }
        // Compared as sets because the per-session results may arrive in either order.
        assertEquals(setOf(Triple("session-1", 0, ""), Triple("session-2", 0, "")), setOf(results.next(), results.next()))
    }

    @Test
    fun removedSessionIsDroppedAndReported() {
        start()
        val client = connect()
        val id = connected.next().sessionId
        // Removing a session from the server side must report it disconnected, end the client's
        // stream and drop it from the list.
        server.removeSession(id)
        assertEquals(id, disconnected.next().sessionId)
        assertEquals(-1, client.getInputStream().read())
        assertTrue(server.getConnectedSessionList().isEmpty())
        // No second report within 300 ms: ClientHandler.close reports only on its first call,
        // which compareAndSet enforces.
        assertTrue(disconnected.poll(300, TimeUnit.MILLISECONDS) == null)
    }

    @Test
    fun clientThatLeavesIsReportedAndUnlisted() {
        start()
        connect()
        val id = connected.next().sessionId
        clients[0].close()
        assertEquals(id, disconnected.next().sessionId)
        assertTrue(server.getConnectedSessionList().isEmpty())
        // An orderly close by the client is end of stream, not an error; the queued messages serve
        // as the failure text.
        assertTrue(errors.map { it.msg }.toString(), errors.isEmpty())
    }

    @Test
    fun brokenConnectionIsReportedAsClientError() {
        start()
        val client = connect()
        connected.next()
        // Linger zero makes close send a reset, so the server's read throws instead of reaching
        // end of stream.
        client.setSoLinger(true, 0)
        client.close()
        // The IOException surfaces as an error whose msg starts with "client error: ", and the
        // disconnect follows it.
        assertTrue(errors.next().msg!!.startsWith("client error: "))
        disconnected.next()
        assertTrue(server.getConnectedSessionList().isEmpty())
    }
}
