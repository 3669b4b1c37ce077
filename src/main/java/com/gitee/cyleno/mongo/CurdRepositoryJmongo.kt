/*
 * Provides a repository base that works out the entity class from the subclass's type argument and
 * lazily asks jmongo for that class's collection as Document, BsonDocument or the entity type.
 */
package com.gitee.cyleno.mongo

import com.gitee.cyleno.guice.Jguice
import com.mongodb.kotlin.client.coroutine.MongoCollection
import org.bson.BsonDocument
import org.bson.Document
import java.lang.reflect.ParameterizedType

abstract class CurdRepositoryJmongo<T : MongoEntityBase> : CurdRepository<T> {
    // Entity type taken from the subclass's generic argument
    @Suppress("UNCHECKED_CAST")
    override val entityClass: Class<T> by lazy {
        // This cast needs the concrete class to extend this one directly with a concrete type;
        // otherwise the first access throws ClassCastException.
        val parameterizedType = javaClass.genericSuperclass as ParameterizedType
        parameterizedType.actualTypeArguments[0] as Class<T>
    }

    override val jmongo: Jmongo by Jguice

    override val collection: MongoCollection<Document> by lazy {
        jmongo.collection(entityClass)
    }
    override val bsonCollection: MongoCollection<BsonDocument> by lazy {
        jmongo.bsonCollection(entityClass)
    }
    override val entityCollection: MongoCollection<T> by lazy {
        jmongo.entityCollection(entityClass)
    }
}
