/*
 * Defines a generic repository contract for MongoDB entity types whose methods all have default
 * bodies, so an implementer only supplies the class, the Jmongo instance and the collection
 * handles. Writes go through jmongo.uow blocks that register the entity, except bulkWrite, which
 * calls the collection directly. Reads call entityCollection and its extension helpers. Array and
 * Iterable conditions are converted to a Flow and folded into one filter by Jmongo.asFilter.
 */
package com.gitee.cyleno.mongo

import com.gitee.cyleno.core.EntitiesDTO
import com.gitee.cyleno.core.EntityDTO
import com.gitee.cyleno.mongo.kotlinx.count
import com.gitee.cyleno.mongo.kotlinx.exists
import com.gitee.cyleno.mongo.kotlinx.list
import com.gitee.cyleno.mongo.kotlinx.single
import com.gitee.cyleno.mongo.kotlinx.singleOrNull
import com.mongodb.bulk.BulkWriteResult
import com.mongodb.client.model.BulkWriteOptions
import com.mongodb.client.model.WriteModel
import com.mongodb.kotlin.client.coroutine.FindFlow
import com.mongodb.kotlin.client.coroutine.MongoCollection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import org.bson.BsonDocument
import org.bson.Document
import org.bson.conversions.Bson
import org.bson.types.ObjectId
import java.security.Principal

interface CurdRepository<T : MongoEntityBase> {
    val entityClass: Class<T>
    val jmongo: Jmongo
    val collection: MongoCollection<Document>
    val bsonCollection: MongoCollection<BsonDocument>
    val entityCollection: MongoCollection<T>

    // Updates the entity if it is already stored, otherwise inserts it
    suspend fun save(entity: T) {
        val id = entity.id
        if (entityCollection.exists(id)) {
            update(entity)
        } else {
            insert(entity)
        }
    }

    /**
     * Unlike insert, update, delete and purge, this does not open a uow block.
     */
    suspend fun bulkWrite(
        requests: List<WriteModel<out T>>,
        options: BulkWriteOptions = BulkWriteOptions(),
    ): BulkWriteResult {
        return entityCollection.bulkWrite(requests, options)
    }

    /**
     * Each of these four methods opens its own uow block.
     */
    suspend fun insert(entity: T) = jmongo.uow { registerNew(entity) }
    suspend fun update(entity: T) = jmongo.uow { registerDirty(entity) }
    suspend fun delete(entity: T) = jmongo.uow { registerDelete(entity) }
    suspend fun purge(entity: T) = jmongo.uow { registerPurge(entity) }

    /**
     * Each findOrNull/find pair takes the same key type; findOrNull delegates to singleOrNull and
     * find to single.
     */
    suspend fun findOrNull(id: ObjectId): T? = entityCollection.singleOrNull(id)

    suspend fun find(id: ObjectId): T = entityCollection.single(id)

    suspend fun findOrNull(id: String): T? = entityCollection.singleOrNull(id)

    suspend fun find(id: String): T = entityCollection.single(id)

    suspend fun findOrNull(id: EntityDTO): T? = entityCollection.singleOrNull(id)

    suspend fun find(id: EntityDTO): T = entityCollection.single(id)

    suspend fun findOrNull(id: Principal): T? = entityCollection.singleOrNull(id)

    suspend fun find(id: Principal): T = entityCollection.single(id)

    /**
     * block runs only when no document matches id. Its result is returned but not saved here.
     */
    suspend fun <ID : Any> findOrCreate(id: ID, block: suspend (ID) -> T): T {
        return entityCollection.singleOrNull(id) ?: block(id)
    }

    /**
     * The returned FindFlow applies the Jmongo.idIn filter built from ids.
     */
    suspend fun listByIds(ids: Iterable<String>): FindFlow<T> = entityCollection.find(Jmongo.idIn(ids))

    suspend fun listBy(ids: EntitiesDTO): FindFlow<T> = listByIds(ids.ids())

    /**
     * The Array and Iterable overloads of count and list convert to a Flow and end here, so every
     * condition goes through Jmongo.asFilter.
     */
    suspend fun count(condition: Flow<Bson>): Long = entityCollection.count(Jmongo.asFilter(condition))
    suspend fun count(condition: Array<out Bson>): Long = count(condition.asFlow())
    suspend fun count(condition: Iterable<Bson>): Long = count(condition.asFlow())
    suspend fun list(condition: Flow<Bson>): FindFlow<T> = entityCollection.list(Jmongo.asFilter(condition))

    suspend fun list(condition: Array<out Bson>): FindFlow<T> = list(condition.asFlow())

    suspend fun list(condition: Iterable<Bson>): FindFlow<T> = list(condition.asFlow())
}
