/*
 * Tests two things. ensureIndex is expected to create the index some time after the call, and to
 * leave alone any index whose name is already taken. The Code helpers are expected to read JSON
 * into a class and to reject it when validation fails.
 */
package com.gitee.cyleno.mongo

import com.gitee.cyleno.mongo.entity.Person
import com.gitee.cyleno.mongo.kotlinx.ensureIndex
import com.gitee.cyleno.mongo.kotlinx.inputCommand
import com.gitee.cyleno.mongo.kotlinx.readJson
import com.mongodb.client.model.IndexOptions
import com.mongodb.client.model.Indexes
import jakarta.validation.ConstraintViolationException
import jakarta.validation.constraints.NotBlank
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.bson.Document
import org.bson.types.Code
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

data class Rename(@field:NotBlank val name: String)

class IndexAndCodeTest : MongoTestBase() {
    @Test
    fun ensureIndexCreatesLaterAndKeepsAnExistingName() = runBlocking<Unit> {
        val collection = jmongo.collection<Person>()
        collection.createIndex(Indexes.ascending("age"), IndexOptions().name("taken"))
        collection.ensureIndex(Indexes.ascending("name"), IndexOptions().name("by_name"))
        // The name "taken" already belongs to the age index, so that index is expected to keep its
        // age key.
        collection.ensureIndex(Indexes.ascending("name"), IndexOptions().name("taken"))
        suspend fun keys() = collection.listIndexes().toList().associate { it.getString("name") to it["key"] }
        // by_name is absent right after the call, so the test waits before checking again.
        assertEquals(null, keys()["by_name"])
        delay(4500)
        assertEquals(Document("name", 1), keys()["by_name"])
        assertEquals(Document("age", 1), keys()["taken"])
    }

    @Test
    fun codeIsReadAsJsonAndValidatedAsACommand() {
        assertEquals(Rename("Ann"), Code("""{"name": "Ann"}""").readJson<Rename>())
        assertEquals(Rename("Bea"), Code("""{"name": "Bea"}""").inputCommand<Rename>())
        assertThrows<ConstraintViolationException> { Code("""{"name": " "}""").inputCommand<Rename>() }
    }
}
