/*
 * Every entity has a string id and a deleted flag for soft deletion.
 */
package com.gitee.cyleno.core

interface IEntity {
    var id: String
    var deleted: Boolean
}
