/*
 * Writes the registered entities to MongoDB on commit. Saves become inserts or replacements
 * depending on whether their id already exists, and deletes become flagged replacements. Inserts,
 * replacements by id and hard deletes for purge entries then run in that order. Each write is
 * asserted as acknowledged.
 */
package com.gitee.cyleno.mongo

import com.gitee.cyleno.core.AbstractUnitOfWork
import com.gitee.cyleno.core.IEntity
import com.gitee.cyleno.core.Jassert
import com.gitee.cyleno.mongo.kotlinx.exists
import com.mongodb.kotlin.client.coroutine.MongoCollection

class MongoUnitOfWork(private val jmongo: Jmongo) : AbstractUnitOfWork() {

    /**
     * The cast lets entities of any class go to insertOne and replaceOne through one untyped
     * collection.
     */
    @Suppress("UNCHECKED_CAST")
    private fun collection(entity: IEntity) =
        jmongo.entityCollection(entity::class.java) as MongoCollection<Any>

    override suspend fun commit() {
        saveList.forEach {
            val collection = collection(it)
            val id = it.id
            // An id already stored means the save is treated as a replace; otherwise it is treated
            // as an insert.
            if (collection.exists(id)) {
                registerDirty(it)
            } else {
                registerNew(it)
            }
        }

        deleteList.forEach {
            // Deletion is soft, so the document stays and is rewritten with the flag set; only
            // purge entries call deleteOne.
            it.deleted = true
            registerDirty(it)
        }

        newList.forEach {
            val collection = collection(it)
            val result = collection.insertOne(it)
            Jassert.isTrue(result.wasAcknowledged()) { "insertOne[$it]" }
        }
        dirtyList.forEach {
            val collection = collection(it)
            val bson = Jmongo.idEq(it)
            val result = collection.replaceOne(bson, it)
            Jassert.isTrue(result.wasAcknowledged()) { "replaceOne[$it]" }
        }
        purgeList.forEach {
            val collection = collection(it)
            val bson = Jmongo.idEq(it)
            val result = collection.deleteOne(bson)
            Jassert.isTrue(result.wasAcknowledged()) { "purgeOne[$it]" }
        }
    }

    override suspend fun rollback() {
        TODO("Not yet implemented")
    }

}
