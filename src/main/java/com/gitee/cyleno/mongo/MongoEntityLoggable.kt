/*
 * Adds nullable creator, creation time, modifier and modification time fields to the Mongo entity
 * base; nothing here fills them.
 */
package com.gitee.cyleno.mongo

import com.gitee.cyleno.core.DefaultOperator
import com.gitee.cyleno.core.IEntityLoggable
import java.util.Date

abstract class MongoEntityLoggable : MongoEntityBase(), IEntityLoggable {
    override var creator: DefaultOperator? = null
    override var createDateTime: Date? = null
    override var modifier: DefaultOperator? = null
    override var modifyDateTime: Date? = null
}
