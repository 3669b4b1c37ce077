/*
 * Gives coroutine access to MongoDB collections chosen by entity class. Each class is mapped to a
 * MongoEntityMetadata that is built once and cached, and that metadata supplies the database and
 * the entity, document and BSON views of the collection. The count and list helpers accept
 * conditions as a Flow, a vararg or an Iterable, and always pass them as a Flow. asFilter puts the
 * not-deleted filter first in that Flow. Id lookups go to the single and singleOrNull extensions,
 * and the companion builds the _id filters.
 */
package com.gitee.cyleno.mongo

import com.gitee.cyleno.core.EntityDTO
import com.gitee.cyleno.core.IEntity
import com.gitee.cyleno.mongo.kotlinx.count
import com.gitee.cyleno.mongo.kotlinx.list
import com.gitee.cyleno.mongo.kotlinx.single
import com.gitee.cyleno.mongo.kotlinx.singleOrNull
import com.github.benmanes.caffeine.cache.CacheLoader
import com.github.benmanes.caffeine.cache.Caffeine
import com.github.benmanes.caffeine.cache.LoadingCache
import com.mongodb.client.model.Filters
import com.mongodb.kotlin.client.coroutine.MongoClient
import com.mongodb.kotlin.client.coroutine.MongoCollection
import com.mongodb.kotlin.client.coroutine.MongoDatabase
import java.security.Principal
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.onStart
import org.bson.BsonDocument
import org.bson.BsonDocumentReader
import org.bson.codecs.DecoderContext
import org.bson.conversions.Bson
import org.bson.types.ObjectId

class Jmongo(
    val client: MongoClient,
    database: String,
) {
    /**
     * Inside the lambda, database is the constructor string, so the client looks up the handle
     * only on first access.
     */
    val database: MongoDatabase by lazy { client.getDatabase(database) }
    /**
     * The cache has no size bound or expiry, so each class's metadata is built once and kept as
     * long as this instance lives.
     */
    private val metadataCache: LoadingCache<Class<*>, MongoEntityMetadata> by lazy {
        Caffeine.newBuilder().build(object : CacheLoader<Class<*>, MongoEntityMetadata> {
            override fun load(clazz: Class<*>): MongoEntityMetadata {
                return MongoEntityMetadata(this@Jmongo, clazz)
            }
        })
    }


    /**
     * A miss runs the loader above; any later call for the same class returns the same cached
     * metadata.
     */
    fun metadata(clazz: Class<*>): MongoEntityMetadata = metadataCache.get(clazz)!!
    fun database(clazz: Class<*>) = metadata(clazz).database
    fun collection(clazz: Class<*>) = metadata(clazz).collection
    inline fun <reified T : MongoEntityBase> collection() =
        collection(T::class.java)

    fun bsonCollection(clazz: Class<*>) = metadata(clazz).bsonCollection
    inline fun <reified T : MongoEntityBase> bsonCollection() =
        bsonCollection(T::class.java)

    /**
     * Because of erasure the cast is not checked at runtime, so T is tied to clazz only by the
     * caller.
     */
    fun <T> entityCollection(clazz: Class<T>) = metadata(clazz).entityCollection as MongoCollection<T>
    inline fun <reified T : MongoEntityBase> entityCollection() =
        entityCollection(T::class.java)

    /**
     * Each call returns a new unit of work bound to this instance.
     */
    fun uow() = MongoUnitOfWork(this)

    // Runs the block on a fresh unit of work, then commits it
    suspend fun uow(block: suspend MongoUnitOfWork.() -> Unit) =
        uow().apply { block() }.commit()


    /**
     * The ref stores the database and collection names from T's collection namespace together with
     * the given id. The id is not checked.
     */
    inline fun <reified T : MongoEntityBase> asRef(id: String): JmongoRef<T> {
        val namespace = collection(T::class.java).namespace
        return JmongoRef<T>(namespace.databaseName, namespace.collectionName, id)
    }

    /**
     * Decodes with the codec that T's collection registry returns for T. The use block closes the
     * reader even when decoding throws.
     */
    inline fun <reified T : MongoEntityBase> fromBson(bson: BsonDocument): T {
        val collection = collection<T>()
        BsonDocumentReader(bson).use { reader ->
            return collection.codecRegistry[T::class.java].decode(reader, DecoderContext.builder().build())
        }
    }

    /**
     * The text is parsed into a BsonDocument first, and any parse error propagates to the caller.
     */
    inline fun <reified T : MongoEntityBase> fromBson(bson: String): T {
        return fromBson<T>(BsonDocument.parse(bson))
    }

    /**
     * The filter is built by asFilter. For example, count<T>(Filters.eq("name", "a")) passes a
     * flow of DELETED_FALSE and then eq(name, a).
     */
    inline suspend fun <reified T : MongoEntityBase> count(condition: Flow<Bson>) =
        collection<T>().count(asFilter(condition))

    inline suspend fun <reified T : MongoEntityBase> count(vararg condition: Bson) =
        count<T>(condition.asFlow())

    inline suspend fun <reified T : MongoEntityBase> count(condition: Iterable<Bson>) =
        count<T>(condition.asFlow())

    /**
     * list reads through the entity view. listDoc and listBson below run the same filtering
     * against the document and BSON views.
     */
    inline suspend fun <reified T : MongoEntityBase> list(condition: Flow<Bson>) =
        entityCollection<T>().list(asFilter(condition))

    inline suspend fun <reified T : MongoEntityBase> list(vararg condition: Bson) =
        list<T>(condition.asFlow())

    inline suspend fun <reified T : MongoEntityBase> list(condition: Iterable<Bson>) =
        list<T>(condition.asFlow())

    inline suspend fun <reified T : MongoEntityBase> listDoc(condition: Flow<Bson>) =
        collection<T>().list(asFilter(condition))

    inline suspend fun <reified T : MongoEntityBase> listDoc(vararg condition: Bson) =
        listDoc<T>(condition.asFlow())

    inline suspend fun <reified T : MongoEntityBase> listDoc(condition: Iterable<Bson>) =
        listDoc<T>(condition.asFlow())

    inline suspend fun <reified T : MongoEntityBase> listBson(condition: Flow<Bson>) =
        bsonCollection<T>().list(asFilter(condition))

    inline suspend fun <reified T : MongoEntityBase> listBson(vararg condition: Bson) =
        listBson<T>(condition.asFlow())

    inline suspend fun <reified T : MongoEntityBase> listBson(condition: Iterable<Bson>) =
        listBson<T>(condition.asFlow())

    inline suspend fun <reified T : MongoEntityBase> singleOrNull(id: String) =
        entityCollection<T>().singleOrNull(id)

    inline suspend fun <reified T : MongoEntityBase> single(id: String) =
        entityCollection<T>().single(id)

    inline suspend fun <reified T : MongoEntityBase> singleOrNull(id: ObjectId) =
        entityCollection<T>().singleOrNull(id)

    inline suspend fun <reified T : MongoEntityBase> single(id: ObjectId) =
        entityCollection<T>().single(id)

    inline suspend fun <reified T : MongoEntityBase> singleOrNull(id: EntityDTO) =
        entityCollection<T>().singleOrNull(id)

    inline suspend fun <reified T : MongoEntityBase> single(id: EntityDTO) =
        entityCollection<T>().single(id)

    inline suspend fun <reified T : MongoEntityBase> singleOrNull(id: Principal) =
        entityCollection<T>().singleOrNull(id)

    inline suspend fun <reified T : MongoEntityBase> single(id: Principal) =
        entityCollection<T>().single(id)

    inline suspend fun <reified T : MongoEntityBase> singleOrNull(id: JmongoRef<*>) =
        entityCollection<T>().singleOrNull(id)

    inline suspend fun <reified T : MongoEntityBase> single(id: JmongoRef<*>) =
        entityCollection<T>().single(id)


    companion object {
        // This is the MongoDB primary-key field name used by idIn and idEq.
        const val ID_COL = "_id"
        const val DELETED_COL = "deleted"

        // @JvmField exposes the filter as a plain static field to Java callers.
        @JvmField
        internal val DELETED_FALSE: Bson = Filters.eq(DELETED_COL, false)

        // An empty iterable produces an $in with no values, which matches no document.
        fun idIn(o: Iterable<String>): Bson = Filters.`in`(ID_COL, o)

        // Raw id values are matched as they are, and wrapper types contribute their own id.
        // EntityDTO is tested before IEntity, so an object that is both uses id(). Any other type
        // throws and includes its toString in the message.
        fun idEq(o: Any): Bson = when (o) {
            is String, is ByteArray, is Long, is Int, is Short, is ObjectId -> Filters.eq(ID_COL, o)
            is EntityDTO -> Filters.eq(ID_COL, o.id())
            is Principal -> Filters.eq(ID_COL, o.name)
            is IEntity -> Filters.eq(ID_COL, o.id)
            is JmongoRef<*> -> Filters.eq(ID_COL, o.id)
            else -> throw IllegalArgumentException("Unsupported type: $o")
        }

        // Emits the "not deleted" filter ahead of the given conditions
        fun asFilter(condition: Flow<Bson>): Flow<Bson> =
            condition.onStart { emit(DELETED_FALSE) }
    }
}
