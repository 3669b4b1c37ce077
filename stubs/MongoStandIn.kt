/*
 * Stand-in for a MongoDB server, for the tests and the example: mongo-java-server's memory backend,
 * which speaks the wire protocol, taught to answer the driver's `hello` handshake the way it answers
 * `isMaster`. Every other command goes on to the backend unchanged. Nothing is kept on disk.
 */
package stubs

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import de.bwaldvogel.mongo.bson.Document
import io.netty.channel.Channel

class MongoStandIn : MemoryBackend() {
    override fun handleCommand(channel: Channel, databaseName: String, command: String, query: Document): Document =
        if (command.equals("hello", ignoreCase = true)) {
            super.handleCommand(channel, databaseName, "isMaster", query).apply { put("isWritablePrimary", true) }
        } else {
            super.handleCommand(channel, databaseName, command, query)
        }
}

// Serves on 127.0.0.1 at the port given as the first argument, else MONGO_PORT, else 27017, until stopped
fun main(args: Array<String>) {
    val port = args.firstOrNull() ?: System.getenv("MONGO_PORT") ?: "27017"
    MongoServer(MongoStandIn()).bind("127.0.0.1", port.toInt())
    println("MongoDB stand-in serving at mongodb://127.0.0.1:$port")
    Thread.currentThread().join()
}
