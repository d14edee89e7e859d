// Stand-in for the free web search pages (Bing's result page and DuckDuckGo's HTML page) and the pages they link
// to, for tests and the start command: it listens on 127.0.0.1 only, keeps the pages it is given, and answers a
// query with the pages whose title or text hold its words, best match first, in each site's own HTML layout.
package com.ixratix.jixunying.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder

class SearchStub : AutoCloseable {
    class Page(val title: String, val text: String)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val pages = mutableListOf<Page>()
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex -> runCatching { serve(ex) }.onFailure { ex.close() } }
        server.start()
    }

    /** Adds a page that searches can find; returns its address. */
    fun add(title: String, text: String): String = synchronized(pages) { pages += Page(title, text); "$baseUrl/page/${pages.size}" }

    /** Pages holding any word of [q] (split on spaces), most words first. */
    fun find(q: String): List<Pair<Int, Page>> = synchronized(pages) {
        val words = q.split(Regex("\\s+")).filter { it.isNotEmpty() }
        pages.mapIndexed { i, p -> Triple(i + 1, p, words.count { w -> (p.title + p.text).contains(w, true) }) }
            .filter { it.third > 0 }.sortedByDescending { it.third }.map { it.first to it.second }
    }

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty() + "&" + ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val params = query.split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val q = params["q"].orEmpty()
        val esc = { s: String -> s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") }
        when {
            path == "/search" -> send(ex, "<html><body><ol id=\"b_results\">" + find(q).take(params["count"]?.toIntOrNull() ?: 10)
                .joinToString("") { (i, p) ->
                    "<li class=\"b_algo\"><h2><a href=\"$baseUrl/page/$i\" h=\"ID=1\">${esc(p.title)}</a></h2>" +
                        "<div class=\"b_caption\"><p>${esc(p.text.take(160))}</p></div></li>"
                } + "</ol></body></html>")
            path.startsWith("/html") -> send(ex, "<html><body>" + find(q).joinToString("") { (i, p) ->
                val u = URLEncoder.encode("$baseUrl/page/$i", "UTF-8")
                "<div class=\"result results_links\"><div class=\"links_main result__body\">" +
                    "<h2 class=\"result__title\"><a rel=\"nofollow\" class=\"result__a\" href=\"//duckduckgo.com/l/?uddg=$u&amp;rut=x\">${esc(p.title)}</a></h2>" +
                    "<a class=\"result__snippet\" href=\"#\">${esc(p.text.take(160))}</a></div></div>"
            } + "</body></html>")
            path.startsWith("/page/") -> {
                val p = synchronized(pages) { pages.getOrNull((path.removePrefix("/page/").toIntOrNull() ?: 0) - 1) }
                if (p == null) { ex.sendResponseHeaders(404, -1); ex.close() }
                else send(ex, "<html><head><title>${esc(p.title)}</title><script>var x = 1;</script></head><body><p>${esc(p.text)}</p></body></html>")
            }
            else -> { ex.sendResponseHeaders(404, -1); ex.close() }
        }
    }

    private fun send(ex: HttpExchange, html: String) {
        val bytes = html.toByteArray()
        ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
