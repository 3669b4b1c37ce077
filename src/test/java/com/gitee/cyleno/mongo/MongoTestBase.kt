/*
 * Connects each test class to a fresh in-memory MongoDB server. TestGuice points the client at the
 * given URI, naming database test and passing Person's class. The companion starts the server
 * before the class and closes the client, then the server, after it. Each test begins by dropping
 * the database.
 */
package com.gitee.cyleno.mongo

import com.gitee.cyleno.guice.Jguice
import com.gitee.cyleno.mongo.entity.Person
import com.gitee.cyleno.mongo.guice.MongoGuice
import com.google.inject.Key
import com.mongodb.ConnectionString
import com.mongodb.MongoClientSettings
import de.bwaldvogel.mongo.MongoServer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import stubs.MongoStandIn

/**
 * Open so EntityTest can override customerCodecRegistry in an anonymous subclass.
 */
open class TestGuice(private val uri: String) : MongoGuice("test", Person::class.java) {
    override fun build(builder: MongoClientSettings.Builder) {
        builder.applyConnectionString(ConnectionString(uri))
    }
}

/**
 * Starts the stand-in on a free loopback port for each test class and joins Jguice to it.
 */
abstract class MongoTestBase {
    /**
     * A getter, so each access asks Jguice and follows the injector of the latest start.
     */
    val jmongo: Jmongo get() = Jguice.getInstance(Key.get(Jmongo::class.java))

    @BeforeEach
    fun dropDatabase() = runBlocking { jmongo.database.drop() }

    companion object {
        private lateinit var server: MongoServer

        @JvmStatic
        @BeforeAll
        fun startMongo() {
            server = MongoServer(MongoStandIn())
            server.bind("127.0.0.1", 0)
            Jguice.start(TestGuice("mongodb://127.0.0.1:${server.localAddress.port}"))
        }

        @JvmStatic
        @AfterAll
        fun stopMongo() {
            Jguice.getInstance(Key.get(Jmongo::class.java)).client.close()
            server.shutdownNow()
        }
    }
}
