/*
 * Reads the JSON text of a BSON Code value into a reified type; inputCommand then passes that
 * value to J.inputCommand.
 */
package com.gitee.cyleno.mongo.kotlinx

import com.fasterxml.jackson.module.kotlin.readValue
import com.gitee.cyleno.core.J
import com.gitee.cyleno.core.MAPPER
import org.bson.types.Code

inline fun <reified T> Code.readJson(): T {
    return MAPPER.readValue<T>(code)
}

inline fun <reified T> Code.inputCommand(): T {
    val value = readJson<T>()
    return J.inputCommand(value)
}
