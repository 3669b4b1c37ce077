/*
 * Extension functions that convert between entities, BSON documents, DBRefs and JmongoRef
 * references. Each entity-aware function gets the Jmongo instance from Jguice and resolves the
 * collection registered for the reified type T, then uses that collection's id lookup, codecs or
 * namespace. The remaining functions are small field accessors on BsonDocument and Document.
 */
package com.gitee.cyleno.mongo.kotlinx

import com.gitee.cyleno.guice.Jguice
import com.gitee.cyleno.mongo.Jmongo
import com.gitee.cyleno.mongo.JmongoRef
import com.gitee.cyleno.mongo.MongoEntityBase
import com.google.inject.Key
import com.mongodb.DBRef
import com.mongodb.kotlin.client.coroutine.MongoCollection
import org.bson.BsonDocument
import org.bson.BsonDocumentReader
import org.bson.Document
import org.bson.codecs.DecoderContext
import org.bson.types.ObjectId

suspend inline fun <reified T : MongoEntityBase> JmongoRef<T>.entityOrNull(): T? = (Jguice.getInstance(object : Key<Jmongo>() {})
    .metadata(T::class.java)
    .entityCollection as MongoCollection<T>)
    .singleOrNull(id)

suspend inline fun <reified T : MongoEntityBase> JmongoRef<T>.entity(): T = (Jguice.getInstance(object : Key<Jmongo>() {})
    .metadata(T::class.java)
    .entityCollection as MongoCollection<T>)
    .single(id)

inline fun <reified T : MongoEntityBase> T.asBson(): BsonDocument = (Jguice.getInstance(object : Key<Jmongo>() {})
    .metadata(T::class.java)
    .entityCollection as MongoCollection<T>)
    .asBson(this)

inline fun <reified T : MongoEntityBase> BsonDocument.asEntity(): T {
    val collection = Jguice.getInstance(object : Key<Jmongo>() {})
        .metadata(T::class.java)
        .entityCollection as MongoCollection<T>
    // The reader is closed by use; the inner return leaves asEntity directly because the lambda is
    // inlined. Decoding uses the codec the collection's registry holds for T.
    return BsonDocumentReader(this).use {
        return collection.codecRegistry[T::class.java].decode(it, DecoderContext.builder().build())
    }
}

inline fun <reified T : MongoEntityBase> Document.asEntity(): T = toBsonDocument().asEntity<T>()

inline fun <reified T : MongoEntityBase> DBRef.ref(): JmongoRef<T> {
    val jmongo = Jguice.getInstance(object : Key<Jmongo>() {})
    // The cast throws ClassCastException unless the DBRef's id is a String. The DBRef's own
    // database and collection names are ignored; both come from T's collection.
    val id = this.id as String
    val namespace = jmongo.collection(T::class.java).namespace
    return JmongoRef(namespace.databaseName, namespace.collectionName, id)
}

inline fun <reified T : MongoEntityBase> T.ref(): JmongoRef<T> {
    val jmongo = Jguice.getInstance(object : Key<Jmongo>() {})
    val namespace = jmongo.collection(T::class.java).namespace
    return JmongoRef(namespace.databaseName, namespace.collectionName, id)
}

/**
 * BsonDocument getters throw BsonInvalidOperationException when the key is missing or has another
 * type.
 */
fun BsonDocument.id(): String = getString("_id").value

fun BsonDocument.deleted(): Boolean = getBoolean("deleted").value

fun BsonDocument.objectId(key: Any = "_id"): ObjectId = getObjectId(key).value

/**
 * Falls back to "id" when "_id" is absent.
 */
fun Document.id(): String = getString("_id") ?: getString("id")

/**
 * A missing "deleted" reads as false, while the BsonDocument version throws.
 */
fun Document.deleted(): Boolean = getBoolean("deleted", false)

fun Document.objectId(key: Any = "_id"): ObjectId = getObjectId(key)

fun Document.dbRefOrNull(key: Any): DBRef? = get(key, DBRef::class.java)

/**
 * Throws NullPointerException when the key is absent.
 */
fun Document.dbRef(key: Any): DBRef = dbRefOrNull(key)!!

fun Document.dbRefsOrNull(key: Any): List<DBRef>? = getList(key, DBRef::class.java)

fun Document.dbRefs(key: Any): List<DBRef> = dbRefsOrNull(key)!!
