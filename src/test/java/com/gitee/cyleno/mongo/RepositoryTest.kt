/*
 * Tests the repository's persistence calls on persons: save, insert, update, find by each key
 * form, findOrCreate, soft delete, purge, count, list, bulk write and the unit of work. Each test
 * starts on an empty database and checks both what the repository returns and, where it matters,
 * the raw collection.
 */
package com.gitee.cyleno.mongo

import com.gitee.cyleno.core.EntitiesDTO
import com.gitee.cyleno.core.EntityDTO
import com.gitee.cyleno.mongo.entity.Person
import com.gitee.cyleno.mongo.entity.PersonRepository
import com.gitee.cyleno.mongo.entity.names
import com.gitee.cyleno.mongo.entity.person
import com.mongodb.client.model.Filters
import com.mongodb.client.model.InsertOneModel
import com.mongodb.client.model.UpdateOneModel
import com.mongodb.client.model.Updates
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.security.Principal

class RepositoryTest : MongoTestBase() {
    private val repository = PersonRepository()

    @Test
    fun saveInsertsThenReplaces() = runBlocking<Unit> {
        repository.save(person("p1", "Ann", 30))
        // Saving the same id again replaces the first document, leaving one document with the
        // second's fields.
        repository.save(person("p1", "Anna", 31))
        assertEquals(1, repository.count(emptyList()))
        val stored = repository.find("p1")
        assertEquals("Anna", stored.name)
        assertEquals(31, stored.age)
    }

    @Test
    fun findByEveryKindOfId() = runBlocking<Unit> {
        repository.insert(person("p1", "Ann"))
        repository.update(person("p1", "Bea"))
        assertEquals("Bea", repository.find(EntityDTO("p1")).name)
        // Principal has a single abstract method, so the lambda supplies getName, whose value
        // serves as the id.
        assertEquals("Bea", repository.findOrNull(Principal { "p1" })?.name)
        assertNull(repository.findOrNull("nobody"))
        assertThrows<NoSuchElementException> { repository.find("nobody") }

        var created = 0
        // The factory runs only for the missing id, and its result is not stored: created ends at
        // 1 and p2 stays absent.
        assertEquals("Bea", repository.findOrCreate("p1") { created++; person(it, "new") }.name)
        assertEquals("new", repository.findOrCreate("p2") { created++; person(it, "new") }.name)
        assertEquals(1, created)
        assertNull(repository.findOrNull("p2"))
    }

    @Test
    fun deleteIsSoftAndPurgeRemoves() = runBlocking<Unit> {
        val ann = person("p1", "Ann")
        repository.insert(ann)
        repository.insert(person("p2", "Bea"))
        repository.delete(ann)
        // After the soft delete, p1 is still found with deleted set, but count and list skip it.
        // The raw collection keeps both documents until purge removes p1.
        assertTrue(repository.find("p1").deleted)
        assertEquals(1, repository.count(emptyList()))
        assertEquals(listOf("Bea"), names(repository.list(emptyList())))
        assertEquals(2, repository.collection.countDocuments())

        repository.purge(ann)
        assertNull(repository.findOrNull("p1"))
        assertEquals(1, repository.collection.countDocuments())
    }

    @Test
    fun countAndListWithConditions() = runBlocking<Unit> {
        listOf(person("p1", "Ann", 20), person("p2", "Bea", 30), person("p3", "Cid", 40)).forEach { repository.insert(it) }
        repository.delete(repository.find("p3"))
        val older = Filters.gte("age", 25)

        // Cid is 40 but deleted, so only Bea counts; the jmongo-level calls below are expected to
        // agree.
        assertEquals(1, repository.count(arrayOf(older)))
        assertEquals(listOf("Ann", "Bea"), names(repository.list(emptyList())))
        assertEquals(1, jmongo.count<Person>(older))
        assertEquals(listOf("Bea"), names(jmongo.list<Person>(older)))
        assertEquals(listOf("Bea"), jmongo.listDoc<Person>(older).map { it.getString("name") }.toList())
        assertEquals(listOf("Bea"), jmongo.listBson<Person>(older).map { it.getString("name").value }.toList())

        // listByIds still returns deleted persons: Cid is deleted yet listed.
        assertEquals(listOf("Ann", "Cid"), names(repository.listByIds(listOf("p1", "p3"))))
        assertEquals(listOf("Bea"), names(repository.listBy(EntitiesDTO(listOf("p2")))))

        // Driver write models pass straight through; the insert and the update each report a count
        // of one.
        val result = repository.bulkWrite(listOf(
            InsertOneModel(person("p4", "Dan")),
            UpdateOneModel(Filters.eq("_id", "p1"), Updates.set("age", 21)),
        ))
        assertEquals(1, result.insertedCount)
        assertEquals(1, result.modifiedCount)
        assertEquals(21, repository.find("p1").age)
    }

    @Test
    fun unitOfWorkWritesEverythingOnCommit() = runBlocking<Unit> {
        listOf(person("dirty"), person("saved"), person("gone"), person("purged")).forEach { repository.insert(it) }
        // Commit writes every registered list. The stored dirty person had no name, so its listed
        // name shows that the write landed. Both save cases appear afterwards: the existing id and
        // the new one.
        jmongo.uow {
            registerNew(person("new", "new"))
            registerDirty(person("dirty", "dirty"))
            registerSave(person("saved", "saved"))
            registerSave(person("unsaved", "unsaved"))
            registerDelete(person("gone", "gone"))
            registerPurge(person("purged"))
        }
        // gone is missing here because it is deleted, and purged because it was removed.
        assertEquals(listOf("dirty", "new", "saved", "unsaved"), names(repository.list(emptyList())))
        assertTrue(repository.find("gone").deleted)
        assertNull(repository.findOrNull("purged"))
    }
}
