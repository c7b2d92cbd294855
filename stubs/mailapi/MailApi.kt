// Stand-in for the mail API that PushFetchJob calls: a small HTTP server on loopback holding one
// mailbox, an mbox file (letters oldest first; a letter whose Status header has no R is unread).
// GET /messages/latest with "Authorization: Bearer <token>" answers 200 and
// {"from": ..., "subject": ..., "encrypted": <body is an ascii-armored PGP message>, "unread": <count>}
// for the newest letter; a wrong token gets 401, an empty mailbox 404.
package mailapi

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

object MailApi {

  fun start(port: Int, token: String, mbox: File): HttpServer {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/messages/latest") { ex ->
      val letters = letters(mbox.readText())
      val (code, body) = when {
        ex.requestHeaders.getFirst("Authorization") != "Bearer $token" -> 401 to """{"error":"bad token"}"""
        letters.isEmpty() -> 404 to """{"error":"no letters"}"""
        else -> 200 to JSONObject()
          .put("from", letters.last()["from"] ?: "")
          .put("subject", letters.last()["subject"] ?: "")
          .put("encrypted", letters.last()["body"]!!.contains("-----BEGIN PGP MESSAGE-----"))
          .put("unread", letters.count { 'R' !in (it["status"] ?: "") })
          .toString()
      }
      val bytes = body.toByteArray()
      ex.responseHeaders.add("Content-Type", "application/json")
      ex.sendResponseHeaders(code, bytes.size.toLong())
      ex.responseBody.use { it.write(bytes) }
    }
    server.start()
    return server
  }

  /** Each letter's lowercased headers, and its body under "body". */
  fun letters(mbox: String): List<Map<String, String>> =
    mbox.replace("\r\n", "\n").split(Regex("(?m)^From ")).drop(1).map { letter ->
      val head = letter.substringBefore("\n\n")
      head.lines().drop(1).filter { ':' in it }
        .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() } +
        ("body" to letter.substringAfter("\n\n", ""))
    }

  @JvmStatic
  fun main(args: Array<String>) {
    val server = start(args[0].toInt(), args[1], File(args[2]))
    println("mail API on http://127.0.0.1:${server.address.port}")
  }
}
