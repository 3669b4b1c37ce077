/*
 * Shared helpers: MAPPER is a Jackson mapper with Kotlin support, J wraps emptiness checks and
 * Bean Validation of input commands, and Jassert throws IllegalStateException when a condition
 * fails. Jassert's message is built by a lambda, so it is only computed on failure.
 */
package com.gitee.cyleno.core

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import jakarta.validation.ConstraintViolationException
import jakarta.validation.Validation
import jakarta.validation.Validator

val MAPPER: ObjectMapper = jacksonObjectMapper()

object J {
    // Built on first use, so the validation provider is only looked up when a command is first
    // checked.
    private val validator: Validator by lazy { Validation.buildDefaultValidatorFactory().validator }

    fun nonEmpty(o: Iterable<*>): Boolean = o.any()
    fun isEmpty(o: Iterable<*>?): Boolean = o == null || !o.any()
    fun isBlank(o: CharSequence): Boolean = o.isBlank()

    // Hands back a command read from input once it passes its Bean Validation constraints
    fun <T> inputCommand(value: T): T {
        val violations = validator.validate(value)
        if (violations.isNotEmpty()) throw ConstraintViolationException(violations)
        return value
    }
}

object Jassert {
    fun isTrue(condition: Boolean, message: () -> String) {
        if (!condition) throw IllegalStateException(message())
    }
}
