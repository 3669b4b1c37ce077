/*
 * Works out lazily where a class is stored from its MongoEntity annotation. A non-blank annotated
 * database selects that database from jmongo's client, and otherwise jmongo's default is used. The
 * three collection views share one database and name and differ only in document type.
 */
package com.gitee.cyleno.mongo

import com.mongodb.kotlin.client.coroutine.MongoCollection
import com.mongodb.kotlin.client.coroutine.MongoDatabase
import org.bson.BsonDocument
import org.bson.Document

class MongoEntityMetadata(private val jmongo: Jmongo, private val clazz: Class<*>) {
    private val annoMongoEntity: MongoEntity? by lazy {
        clazz.getAnnotation(
            MongoEntity::class.java
        )
    }

    val database: MongoDatabase by lazy {
        val name = annoMongoEntity?.database
        if (!name.isNullOrBlank()) jmongo.client.getDatabase(name)
        else jmongo.database
    }
    private val collectionName: String by lazy {
        val name = annoMongoEntity?.collection
        // A blank or missing name falls back to a prefix, so a class User becomes T_User.
        name.takeIf { !name.isNullOrBlank() } ?: ("T_" + clazz.simpleName)
    }

    val collection: MongoCollection<Document> by lazy {
        database.getCollection(collectionName, Document::class.java)
    }
    val bsonCollection: MongoCollection<BsonDocument> by lazy {
        database.getCollection(collectionName, BsonDocument::class.java)
    }
    val entityCollection: MongoCollection<out Any> by lazy {
        database.getCollection(collectionName, clazz)
    }
}
