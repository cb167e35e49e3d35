// Stand-in for the song list server: answers the app's four calls under /api/v1/ on loopback from the
// files and version code that it is given, re-reading the files on each request.
package com.ralrodex.songlist.stubs

import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class SongListServer(songList: File, apk: File, apkVersionCode: Int) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val address = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}"

    init {
        answer("getSongs") { songList.readBytes() }
        answer("getSongsVersion") {
            Json.parseToJsonElement(songList.readText()).jsonObject["version"]!!.jsonPrimitive.content.toByteArray()
        }
        answer("getAPKVersion") { apkVersionCode.toString().toByteArray() }
        answer("getAPK") { apk.readBytes() }
        server.start()
    }

    private fun answer(call: String, body: () -> ByteArray) = server.createContext("/api/v1/$call") { exchange ->
        val bytes = runCatching(body).getOrNull()
        exchange.sendResponseHeaders(if (bytes == null) 500 else 200, bytes?.size?.toLong() ?: -1)
        exchange.responseBody.use { if (bytes != null) it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
