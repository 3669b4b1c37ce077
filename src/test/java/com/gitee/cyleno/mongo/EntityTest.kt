/*
 * Tests how entities map to MongoDB: where their collections live, and how references, operators
 * and embedded objects are stored. It also covers how entities convert to and from BsonDocument
 * and Document, and how the codec registry is put together. Each test runs against the in-memory
 * server that MongoTestBase starts, on a freshly dropped database, and checks both the typed view
 * and the raw stored document.
 */
package com.gitee.cyleno.mongo

import com.gitee.cyleno.core.DefaultOperator
import com.gitee.cyleno.mongo.entity.Address
import com.gitee.cyleno.mongo.entity.Person
import com.gitee.cyleno.mongo.entity.PersonRepository
import com.gitee.cyleno.mongo.entity.Tag
import com.gitee.cyleno.mongo.entity.Thing
import com.gitee.cyleno.mongo.entity.person
import com.gitee.cyleno.mongo.kotlinx.asBson
import com.gitee.cyleno.mongo.kotlinx.asEntity
import com.gitee.cyleno.mongo.kotlinx.dbRef
import com.gitee.cyleno.mongo.kotlinx.deleted
import com.gitee.cyleno.mongo.kotlinx.entity
import com.gitee.cyleno.mongo.kotlinx.entityOrNull
import com.gitee.cyleno.mongo.kotlinx.id
import com.gitee.cyleno.mongo.kotlinx.objectId
import com.gitee.cyleno.mongo.kotlinx.ref
import com.google.inject.Guice
import com.mongodb.client.model.Filters
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.bson.BsonReader
import org.bson.BsonWriter
import org.bson.Document
import org.bson.codecs.Codec
import org.bson.codecs.DecoderContext
import org.bson.codecs.EncoderContext
import org.bson.codecs.configuration.CodecConfigurationException
import org.bson.codecs.configuration.CodecRegistries
import org.bson.codecs.configuration.CodecRegistry
import org.bson.types.ObjectId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * Sits outside the entity package; the last test expects the registry to have no codec for it.
 */
class Outside : MongoEntityBase()

class EntityTest : MongoTestBase() {
    private val repository = PersonRepository()

    @Test
    fun collectionNamesComeFromTheAnnotationOrTheClass() = runBlocking<Unit> {
        // Thing's annotation should route it to database other, collection things, while Person's
        // namespace is expected to be the test database and T_Person.
        jmongo.uow { registerNew(Thing().also { it.id = "t1" }) }
        assertEquals(1, jmongo.client.getDatabase("other").getCollection<Document>("things").countDocuments())
        assertEquals("test.T_Person", jmongo.collection<Person>().namespace.fullName)
    }

    @Test
    fun refsAreStoredAndFollowed() = runBlocking<Unit> {
        repository.insert(person("b", "Boss"))
        // The boss is inserted first because the ref is built from the loaded copy, taking its id
        // from the boss and its namespace from Person's collection.
        repository.insert(person("a", "Ann").also { it.boss = jmongo.single<Person>("b").ref() })
        val boss = repository.find("a").boss!!
        assertEquals(jmongo.asRef<Person>("b"), boss)
        // The stored ref is followed three ways: by entity(), by jmongo.single, and, for an
        // unknown id, by entityOrNull, which answers null instead of throwing.
        assertEquals("Boss", boss.entity().name)
        assertEquals("Boss", jmongo.single<Person>(boss).name)
        assertNull(jmongo.asRef<Person>("nobody").entityOrNull())

        // In the raw document the boss is a DBRef, and ref() turns it back into an equal
        // JmongoRef.
        val document = repository.collection.find(Filters.eq("_id", "a")).first()
        assertEquals(boss, document.dbRef("boss").ref<Person>())
    }

    @Test
    fun operatorsAreStoredAsIdAndName() = runBlocking<Unit> {
        repository.insert(person("a").also {
            it.creator = DefaultOperator("u1", "Ann")
            it.modifier = DefaultOperator("u2", "Bea")
        })
        val stored = repository.find("a")
        assertEquals(DefaultOperator("u1", "Ann"), stored.creator)
        assertEquals(DefaultOperator("u2", "Bea"), stored.modifier)
        val document = repository.collection.find().first()
        // An operator is stored as a subdocument of just id and name.
        assertEquals(Document("id", "u1").append("name", "Ann"), document["creator"])
    }

    @Test
    fun entitiesConvertToAndFromBson() {
        val ann = person("a", "Ann", 7).also { it.address = Address().also { a -> a.city = "Oslo" } }
        val bson = ann.asBson()
        assertEquals("a", bson.id())
        assertFalse(bson.deleted())
        // The same BSON is read back directly, from its JSON text, through asEntity, and through a
        // Document parsed from that text.
        assertEquals("Oslo", jmongo.fromBson<Person>(bson).address?.city)
        assertEquals(7, jmongo.fromBson<Person>(bson.toJson()).age)
        assertEquals("Ann", bson.asEntity<Person>().name)
        assertEquals("Ann", Document.parse(bson.toJson()).asEntity<Person>().name)

        val id = ObjectId()
        val document = Document("id", "b").append("oid", id)
        // There is no "_id" here, so id() falls back to the "id" field; with no "deleted" field,
        // deleted() reads false.
        assertEquals("b", document.id())
        assertFalse(document.deleted())
        assertEquals(id, document.objectId("oid"))
    }

    @Test
    fun customRegistryWinsAndOnlyScannedEntitiesAreRegistered() {
        val custom = object : Codec<Person> {
            override fun getEncoderClass() = Person::class.java
            override fun encode(writer: BsonWriter, value: Person, encoderContext: EncoderContext) = Unit
            override fun decode(reader: BsonReader, decoderContext: DecoderContext) = Person()
        }
        // Supplies its own Person codec and exposes the scanned POJO registries so the test can
        // query them.
        val module = object : TestGuice("mongodb://127.0.0.1") {
            override fun customerCodecRegistry() = CodecRegistries.fromCodecs(custom)
            val pojo get() = pojoCodecRegistries
        }
        // A separate injector, leaving Jguice's shared one untouched; the custom codec must win
        // over the scanned one.
        val registry = Guice.createInjector(module).getInstance(CodecRegistry::class.java)
        assertSame(custom, registry[Person::class.java])
        // Looking up the embeddable Address must not throw, whereas Tag and Outside must have no
        // codec.
        module.pojo[Address::class.java]
        assertThrows<CodecConfigurationException> { module.pojo[Tag::class.java] }
        assertThrows<CodecConfigurationException> { registry[Outside::class.java] }
    }
}
