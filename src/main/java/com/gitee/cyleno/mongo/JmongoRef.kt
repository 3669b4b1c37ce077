/*
 * Points at a document by optional database, collection and id.
 */
package com.gitee.cyleno.mongo

@Deprecated("user id")
data class JmongoRef<T : MongoEntityBase>(
        val databaseName: String? = null,
        val collectionName: String,
        val id: String,
)
