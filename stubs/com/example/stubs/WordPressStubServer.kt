// Stand-in for the WordPress REST server of the site (https://eduportal.example/): serves the JSON
// data in stubs/wordpress/ (posts.json, categories.json, pages.json) and its PDF files on a
// loopback port, answering /wp-json/wp/v2/posts, posts/{id}, categories and pages the way
// WordPress does (filtering, paging headers, _embed). Links in the data that start with the site's
// address are rewritten to this server's baseUrl, so articles, images and PDFs point back at it.
package com.example.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class WordPressStubServer(private val dataDir: File = File("stubs/wordpress")) {
    /** When true every request is answered with HTTP 503, as if the site were down. */
    @Volatile
    var failing: Boolean = false

    /** Requests whose path and query contain this text are answered a second late, as over a slow line. */
    @Volatile
    var slowWhenContains: String? = null

    private var server: HttpServer? = null
    private var posts: List<JsonObject> = emptyList()
    private var categories: List<JsonObject> = emptyList()
    private var pages: List<JsonObject> = emptyList()

    /** "http://localhost:PORT/"; only valid after [start]. */
    val baseUrl: String
        get() = "http://localhost:${checkNotNull(server) { "server not started" }.address.port}/"

    @Synchronized
    fun start(): WordPressStubServer {
        if (server != null) return this
        posts = load("posts.json").sortedByDescending { it.str("date") }
        categories = load("categories.json")
        pages = load("pages.json")
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "wp-stub").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex -> handle(ex) }
            setExecutor(pool)
            start()
        }
        return this
    }

    private fun load(name: String): List<JsonObject> =
        Json.parseToJsonElement(File(dataDir, name).readText()).jsonArray.map { it.jsonObject }

    private fun handle(ex: HttpExchange) {
        try {
            route(ex)
        } catch (e: Exception) {
            runCatching { sendError(ex, 500, "internal_server_error", e.toString()) }
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path.trimEnd('/')
        val q = query(ex.requestURI.rawQuery)
        slowWhenContains?.let { if (it in ex.requestURI.toString()) Thread.sleep(1_000) }
        when {
            failing -> sendError(ex, 503, "rest_unavailable", "Service temporarily unavailable.")
            // Any method other than GET gets a 405 here. WordPress answers a request whose method
            // matches no route with a 404 rest_no_route.
            ex.requestMethod != "GET" -> sendError(ex, 405, "rest_no_route", NO_ROUTE)
            // Posts always come newest first here. The orderby, order and _fields parameters,
            // which WordPress honours, are ignored.
            path == "/wp-json/wp/v2/posts" -> listPosts(ex, q)
            path.startsWith("/wp-json/wp/v2/posts/") -> singlePost(ex, path.substringAfterLast('/'), q)
            // A categories page past the last one answers [] rather than 400.
            path == "/wp-json/wp/v2/categories" ->
                sendPaged(ex, q, categories.map(::categoryJson), errorPastEnd = false)
            // A slug must equal a page's or post's slug exactly here, for pages and posts alike.
            // WordPress also accepts a comma-separated list of slugs and returns every item that
            // matches.
            path == "/wp-json/wp/v2/pages" ->
                sendPaged(ex, q, pages.filter { q["slug"] == null || it.str("slug") == q["slug"] }, errorPastEnd = true)
            path.endsWith(".pdf") -> sendPdf(ex, path.substringAfterLast('/'))
            // Every upload with one of these extensions, a .jpg included, gets a generated PNG
            // labelled image/png rather than a stored file.
            path.startsWith("/wp-content/uploads/") && path.substringAfterLast('.').lowercase() in IMAGE_EXTENSIONS ->
                send(ex, 200, "image/png", png(path.hashCode()))
            else -> sendError(ex, 404, "rest_no_route", NO_ROUTE)
        }
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { part ->
            val decode = { s: String -> URLDecoder.decode(s, Charsets.UTF_8) }
            decode(part.substringBefore('=')) to decode(part.substringAfter('=', ""))
        }

    private fun listPosts(ex: HttpExchange, q: Map<String, String>) {
        val wanted = q["categories"]?.split(',')?.mapNotNull { it.trim().toIntOrNull() }?.toSet()
        val search = q["search"]?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        val matches = posts.filter { post ->
            (wanted == null || post.categoryIds().any { it in wanted }) &&
                (q["slug"] == null || post.str("slug") == q["slug"]) &&
                (search == null || listOf("title", "excerpt", "content").any {
                    post.rendered(it).lowercase().contains(search)
                })
        }
        sendPaged(ex, q, matches.map { postJson(it, "_embed" in q) }, errorPastEnd = true)
    }

    private fun singlePost(ex: HttpExchange, id: String, q: Map<String, String>) {
        // Any id that matches no post gets 404 rest_post_invalid_id here. WordPress routes only
        // numeric ids to this endpoint, so a path such as posts/abc gets rest_no_route instead.
        val post = posts.firstOrNull { it["id"]?.jsonPrimitive?.content == id }
            ?: return sendError(ex, 404, "rest_post_invalid_id", "Invalid post ID.")
        sendJson(ex, 200, postJson(post, "_embed" in q))
    }

    /** Pages [items] with WordPress's page/per_page rules and X-WP-Total / X-WP-TotalPages headers. */
    private fun sendPaged(ex: HttpExchange, q: Map<String, String>, items: List<JsonElement>, errorPastEnd: Boolean) {
        val page = q["page"]?.toIntOrNull() ?: if (q["page"] == null) 1 else 0
        val perPage = q["per_page"]?.toIntOrNull() ?: if (q["per_page"] == null) 10 else 0
        if (page < 1) return sendError(ex, 400, "rest_invalid_param", "Invalid parameter(s): page")
        if (perPage !in 1..100) return sendError(ex, 400, "rest_invalid_param", "Invalid parameter(s): per_page")
        val totalPages = (items.size + perPage - 1) / perPage
        if (errorPastEnd && page > maxOf(totalPages, 1)) {
            return sendError(ex, 400, "rest_post_invalid_page_number",
                "The page number requested is larger than the number of pages available.")
        }
        ex.responseHeaders.add("X-WP-Total", items.size.toString())
        ex.responseHeaders.add("X-WP-TotalPages", totalPages.toString())
        sendJson(ex, 200, JsonArray(items.drop((page - 1) * perPage).take(perPage)))
    }

    /** The post as WordPress sends it: data-only fields removed, featured_media and _embedded added. */
    private fun postJson(post: JsonObject, embed: Boolean): JsonObject {
        val image = post["featured_image"]?.jsonPrimitive?.takeIf { it.isString }?.content
        val mediaId = if (image == null) 0 else 100_000 + post.getValue("id").jsonPrimitive.int
        val fields = post.filterKeys { it != "author_name" && it != "featured_image" } +
            ("featured_media" to JsonPrimitive(mediaId))
        if (!embed) return JsonObject(fields)
        val embedded = buildJsonObject {
            put("author", JsonArray(listOf(buildJsonObject { put("name", post.str("author_name")) })))
            if (image != null) {
                val size = buildJsonObject { put("source_url", image) }
                put("wp:featuredmedia", JsonArray(listOf(buildJsonObject {
                    put("id", mediaId)
                    put("source_url", image)
                    put("media_details", buildJsonObject {
                        // Both sizes point to the full image and carry no width or height.
                        // WordPress gives each size its own resized file and dimensions.
                        put("sizes", JsonObject(mapOf("medium_large" to size, "large" to size)))
                    })
                })))
            }
            val terms = post.categoryIds().mapNotNull { id -> categories.firstOrNull { it.id() == id } }.map { cat ->
                buildJsonObject {
                    put("id", cat.id()); put("name", cat.str("name")); put("slug", cat.str("slug"))
                    put("link", cat.str("link")); put("taxonomy", "category")
                }
            }
            // The second list always stays empty here, while in WordPress it holds the post's
            // tags.
            put("wp:term", JsonArray(listOf(JsonArray(terms), JsonArray(emptyList()))))
        }
        return JsonObject(fields + ("_embedded" to embedded))
    }

    /**
     * Categories keep their file order here, while WordPress lists them by name in ascending order
     * by default.
     */
    private fun categoryJson(cat: JsonObject) = JsonObject(
        cat + ("count" to JsonPrimitive(posts.count { cat.id() in it.categoryIds() }))
    )

    private fun sendPdf(ex: HttpExchange, name: String) {
        val file = File(dataDir, name)
        if (name.startsWith(".") || !file.isFile) return sendError(ex, 404, "not_found", "No such file.")
        send(ex, 200, "application/pdf", file.readBytes())
    }

    private fun sendError(ex: HttpExchange, status: Int, code: String, message: String) = sendJson(ex, status,
        buildJsonObject {
            put("code", code); put("message", message)
            put("data", buildJsonObject { put("status", status) })
        })

    /** Serializes [body], pointing every link at the site (https://eduportal.example/) at this server. */
    private fun sendJson(ex: HttpExchange, status: Int, body: JsonElement) = send(ex, status,
        "application/json; charset=UTF-8", body.toString().replace(SITE_URL, baseUrl).toByteArray())

    private fun send(ex: HttpExchange, status: Int, contentType: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", contentType)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content.orEmpty()
    private fun JsonObject.id() = getValue("id").jsonPrimitive.int
    private fun JsonObject.rendered(key: String) = (this[key] as? JsonObject)?.str("rendered").orEmpty()
    private fun JsonObject.categoryIds() = (this["categories"] as? JsonArray)?.map { it.jsonPrimitive.int }.orEmpty()

    private companion object {
        const val SITE_URL = "https://eduportal.example/"
        const val NO_ROUTE = "No route was found matching the URL and request method."
        val IMAGE_EXTENSIONS = setOf("png", "jpg", "jpeg")

        /** A 64x36 solid-colour PNG; the colour comes from [seed] so different images look different. */
        fun png(seed: Int, width: Int = 64, height: Int = 36): ByteArray {
            val rgb = byteArrayOf((64 + (seed and 0x7f)).toByte(), (64 + (seed shr 8 and 0x7f)).toByte(),
                (64 + (seed shr 16 and 0x7f)).toByte())
            val raw = ByteArrayOutputStream()
            repeat(height) { raw.write(0); repeat(width) { raw.write(rgb) } }
            val pixels = ByteArrayOutputStream()
            DeflaterOutputStream(pixels).use { it.write(raw.toByteArray()) }
            val out = ByteArrayOutputStream()
            fun int(v: Int) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())
            fun chunk(type: String, data: ByteArray) {
                val typed = type.toByteArray() + data
                out.write(int(data.size)); out.write(typed)
                out.write(int(CRC32().apply { update(typed) }.value.toInt()))
            }
            out.write(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 13, 10, 26, 10)) // \x89 P N G \r \n \x1a \n
            chunk("IHDR", int(width) + int(height) + byteArrayOf(8, 2, 0, 0, 0)) // 8-bit RGB
            chunk("IDAT", pixels.toByteArray())
            chunk("IEND", ByteArray(0))
            return out.toByteArray()
        }
    }
}
