package com.gitee.cyleno.mongo

/**
 * Names the database and collection of an entity class; blank means the defaults.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class MongoEntity(val database: String = "", val collection: String = "")
