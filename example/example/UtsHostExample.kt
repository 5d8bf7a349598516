package example

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import uts.sdk.modules.tsTcpTool.UtsClientBroadcastMessageJSONObject
import uts.sdk.modules.tsTcpTool.UtsClientUnicastMessageJSONObject
import uts.sdk.modules.tsTcpTool.UtsTcpServerCallbackJSONObject
import uts.sdk.modules.tsTcpTool.UtsTcpServerConfigJSONObject
import uts.sdk.modules.tsTcpTool.UtsTcpServerManagerByJs
import kotlin.system.exitProcess

/**
 * Plays the uni-app host's part: hands the plug-in the JSON objects and callbacks that the JS
 * bridge would, prints every callback, and turns each line on standard input into one call:
 *   send <sessionId> <text|hex|byte> <data>   (byte data: numbers separated by commas)
 *   broadcast <text|hex|byte> <data>
 *   list | remove <sessionId> | alive | close
 * Arguments: <port> [dataType of received data: text, hex or byte].
 */
fun main(args: Array<String>) {
    val manager = UtsTcpServerManagerByJs()
    fun printing(name: String) = UTSCallback { println("$name: ${it.joinToString()}") }

    val config = UtsTcpServerConfigJSONObject()
    config.listenPort = args[0].toInt()
    config.dataType = args.getOrElse(1) { "text" }
    val callbacks = UtsTcpServerCallbackJSONObject()
    callbacks.onConnected = printing("onConnected")
    callbacks.onReceivedData = printing("onReceivedData")
    callbacks.onDisconnected = printing("onDisconnected")
    callbacks.onServerStatusChanged = printing("onServerStatusChanged")
    callbacks.onErrorStr = printing("onErrorStr")
    manager.createTcpServerByJs(config, callbacks, printing("createTcpServer"))

    while (true) {
        val words = (readLine() ?: "close").trim().split(" ")
        val data = { from: Int -> words.drop(from).joinToString(" ") }
        when (words[0]) {
            "send" -> {
                val message = UtsClientUnicastMessageJSONObject()
                message.sessionId = words[1]
                message.dataType = words[2]
                setData(words[2], data(3), { message.data = it }, { message.byteData = it })
                manager.sendMessageByJs(message, printing("sendMessage"))
            }
            "broadcast" -> {
                val message = UtsClientBroadcastMessageJSONObject()
                message.dataType = words[1]
                setData(words[1], data(2), { message.data = it }, { message.byteData = it })
                manager.broadcastMessageByJs(message)
            }
            "list" -> println("sessions: ${manager.connectedSessionListByJs()}")
            "remove" -> manager.removeSessionByJs(words[1])
            "alive" -> println("alive: ${manager.isTcpServerAliveByJs()}")
            "close" -> {
                manager.closeTcpServerWithCallbackByJs(printing("closeTcpServer"))
                // The plug-in's worker threads idle for a minute: the host ends here.
                exitProcess(0)
            }
            else -> println("unknown command: ${words[0]}")
        }
    }
}

/**
 * Byte data goes as an array of numbers, as JS hands it; the other types as a string.
 */
private fun setData(dataType: String, text: String, setData: (String) -> Unit, setBytes: (UTSArray<Number>) -> Unit) {
    if (dataType == "byte") {
        val bytes = UTSArray<Number>()
        text.split(",").filter { it.isNotBlank() }.forEach { bytes.push(it.trim().toInt()) }
        setBytes(bytes)
    } else {
        setData(text)
    }
}
