/*
 * Base for stored entities: id maps to BSON _id, deletion is a flag, and equality compares only
 * runtime class and id.
 */
package com.gitee.cyleno.mongo

import com.gitee.cyleno.core.IEntity
import org.bson.codecs.pojo.annotations.BsonId

abstract class MongoEntityBase : IEntity {
    @BsonId
    override lateinit var id: String
    override var deleted = false

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as MongoEntityBase
        return id == other.id
    }

    override fun hashCode() = id.hashCode()
}
