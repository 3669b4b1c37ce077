/*
 * Test model shared by the mongo tests. Person holds scalars, a date, a JmongoRef to another
 * person and an embedded Address. Thing is redirected to its own database and collection by
 * @MongoEntity. person() builds a Person from an id, name and age.
 */
package com.gitee.cyleno.mongo.entity

import com.gitee.cyleno.mongo.CurdRepositoryJmongo
import com.gitee.cyleno.mongo.JmongoRef
import com.gitee.cyleno.mongo.MongoEntity
import com.gitee.cyleno.mongo.MongoEntityBase
import com.gitee.cyleno.mongo.MongoEntityLoggable
import jakarta.persistence.Embeddable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import java.util.Date

class Person : MongoEntityLoggable() {
    var name: String? = null
    var age = 0
    var born: Date? = null
    var boss: JmongoRef<Person>? = null
    var address: Address? = null
}

@Embeddable
class Address {
    var city: String? = null
}

@MongoEntity(database = "other", collection = "things")
class Thing : MongoEntityBase()

/**
 * The default label gives Tag a no-argument constructor.
 */
data class Tag(var label: String = "") : MongoEntityBase()

class PersonRepository : CurdRepositoryJmongo<Person>()

/**
 * name defaults to null and age to 0, so tests pass only what they check.
 */
fun person(id: String, name: String? = null, age: Int = 0) = Person().also {
    it.id = id
    it.name = name
    it.age = age
}

// The names of the listed persons, sorted
suspend fun names(persons: Flow<Person>) = persons.map { it.name }.toList().sortedBy { it }
