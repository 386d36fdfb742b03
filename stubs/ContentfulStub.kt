// A stand-in for Contentful's Content Delivery API, for the tests and the README's start command.
// It serves, for any space id, one space read from a JSON file whose "locales", "content_types" and
// "entries" hold those resources in the API's own shapes, in-process on a free loopback port.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class ContentfulStub(spaceFile: File) {

    private val space = JsonParser.parseString(spaceFile.readText()).asJsonObject
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The value for CDAClient.Builder.setEndpoint. */
    val endpoint get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { serve(it) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun serve(exchange: HttpExchange) {
        val uri = exchange.requestURI
        // Any space id and access token are accepted here, whereas the real API answers 401 to a
        // bad token. Only master-environment locales, content types and entries are served.
        val resource = Regex("/spaces/[^/]+/environments/master/(locales|content_types|entries)")
            .matchEntire(uri.path)?.groupValues?.get(1)
        val query = uri.query.orEmpty().split("&").filter { it.isNotEmpty() }
            .associate { it.substringBefore("=") to it.substringAfter("=") }
        val (status, body) = if (resource == null) {
            404 to JsonObject().apply {
                add("sys", JsonObject().apply { addProperty("type", "Error"); addProperty("id", "NotFound") })
                addProperty("message", "The resource could not be found.")
            }
        } else {
            200 to array(space.getAsJsonArray(resource), query)
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/vnd.contentful.delivery.v1+json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** Filters by content_type and every sys.* or fields.* parameter, pages, and adds the includes. */
    private fun array(all: JsonArray, query: Map<String, String>): JsonObject {
        val filters = query.filterKeys { it.startsWith("sys.") || it.startsWith("fields.") } +
            query.filterKeys { it == "content_type" }.mapKeys { "sys.contentType.sys.id" }
        // Only plain string equality is checked. A filter on an array field, or one with an
        // operator such as [in], never matches here, while the real API matches arrays containing
        // the value and supports those operators.
        val matching = all.filter { resource ->
            filters.all { (path, value) -> text(resource, path) == value }
        }
        val skip = query["skip"]?.toInt() ?: 0
        val limit = query["limit"]?.toInt() ?: 100
        val items = matching.drop(skip).take(limit)
        return JsonObject().apply {
            add("sys", JsonObject().apply { addProperty("type", "Array") })
            addProperty("total", matching.size)
            addProperty("skip", skip)
            addProperty("limit", limit)
            add("items", JsonArray().apply { items.forEach(::add) })
            add("includes", JsonObject().apply { add("Entry", includes(items, query["include"]?.toInt() ?: 1)) })
        }
    }

    /** The entries linked from [items], and from those, down to [depth] levels. */
    private fun includes(items: List<JsonElement>, depth: Int): JsonArray {
        val seen = items.mapTo(HashSet()) { text(it, "sys.id") }
        val included = JsonArray()
        var level = items
        repeat(depth) {
            level = level.flatMap { links(valueAt(it, "fields")) }
                .filter { seen.add(it) }
                .mapNotNull { id -> space.getAsJsonArray("entries").find { text(it, "sys.id") == id } }
            level.forEach(included::add)
        }
        return included
    }

    /** The ids of the entries that [value] links to, in itself or in its fields and arrays. */
    private fun links(value: JsonElement?): List<String> = when {
        value is JsonArray -> value.flatMap(::links)
        value !is JsonObject -> emptyList()
        text(value, "sys.type") == "Link" && text(value, "sys.linkType") == "Entry" ->
            listOfNotNull(text(value, "sys.id"))
        else -> value.entrySet().flatMap { links(it.value) }
    }

    private fun text(element: JsonElement?, path: String) = (valueAt(element, path) as? JsonPrimitive)?.asString

    private fun valueAt(element: JsonElement?, path: String): JsonElement? =
        path.split(".").fold(element) { current, key -> (current as? JsonObject)?.get(key) }
}
