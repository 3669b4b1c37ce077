/*
 * Records who created and who last modified an entity, and when.
 */
package com.gitee.cyleno.core

import java.util.Date

interface IEntityLoggable {
    var creator: DefaultOperator?
    var createDateTime: Date?
    var modifier: DefaultOperator?
    var modifyDateTime: Date?
}
