/*
 * Builds MongoDB filters that come back as null when the input is missing, blank or empty, so
 * optional query conditions can be collected and skipped. Receivers are either a field-name string
 * or a Kotlin property, whose field path comes from the Kotlin driver's path() or Filters helpers.
 * orOrNullExt drops null filters and combines the rest with or.
 */
package com.gitee.cyleno.mongo.kotlinx

import cn.hutool.core.util.ReUtil
import com.gitee.cyleno.core.J
import com.gitee.cyleno.core.kotlinx.date
import com.gitee.cyleno.core.kotlinx.ld
import com.mongodb.kotlin.client.model.Filters
import com.mongodb.kotlin.client.model.path
import java.util.Date
import java.util.regex.Pattern
import kotlin.reflect.KProperty
import org.bson.conversions.Bson
import com.mongodb.client.model.Filters as MongoFilters

/**
 * A String argument binds to this CharSequence overload rather than the Any? one further down, so
 * blank text is dropped only when the static type is CharSequence.
 */
fun String.eqOrNull(v: CharSequence?): Bson? = v?.takeIf(CharSequence::isNotBlank)?.let { MongoFilters.eq(this, it) }

fun String.inOrNull(v: Iterable<*>?): Bson? = v?.takeIf { J.nonEmpty(it) }?.let { MongoFilters.`in`(this, it) }

fun String.regexOrNull(v: Pattern?): Bson? = v?.let { MongoFilters.regex(this, it) }

@JvmName("regexOrNullExt")
fun KProperty<*>.regexOrNullExt(v: String?): Bson? = v?.takeIf(String::isNotBlank)?.let {
    // Escaping regex metacharacters makes the input match as literal text, and an unanchored regex
    // matches it anywhere in the field.
    val str = ReUtil.escape(it)
    MongoFilters.regex(path(), str)
}

@JvmName("eqOrNullExt")
fun KProperty<*>.eqOrNullExt(v: Any?): Bson? {
    if (v == null) return null
    if (v is CharSequence) {
        if (J.isBlank(v)) return null
    }
    return Filters.eq(this, v)
}

@JvmName("inOrNullExt")
fun KProperty<*>.inOrNullExt(v: Iterable<*>?): Bson? =
    if (J.isEmpty(v)) null else Filters.`in`(this, v!!)

@JvmName("gteOrNullExt")
fun KProperty<*>.gteOrNullExt(v: Any?): Bson? = when (v) {
    null -> null
    is Date -> Filters.gte(this, v.ld().date())
    else -> Filters.gte(this, v!!)
}

@JvmName("lteOrNullExt")
fun KProperty<*>.lteOrNullExt(v: Any?): Bson? = when (v) {
    null -> null
    is Date -> Filters.lt(this, v.ld().plusDays(1).date())
    else -> Filters.lte(this, v!!)
}

@JvmName("orOrNullExt")
fun orOrNullExt(vararg filters: Bson?): Bson? = orOrNullExt(filters.filterNotNull())

@JvmName("orOrNullExt")
fun orOrNullExt(filters: Iterable<Bson>?): Bson? = if (J.isEmpty(filters)) null else Filters.or(filters!!)

@JvmName("regexOrNullExt")
fun KProperty<*>.regexOrNullExt(pattern: Pattern?): Bson? = pattern?.let { MongoFilters.regex(path(), it) }

@JvmName("regexIgnoreCaseOrNullExt")
fun KProperty<*>.regexIgnoreCaseOrNullExt(v: String?): Bson? = v?.takeIf(String::isNotBlank)?.let {
    Pattern.compile(ReUtil.escape(it), Pattern.CASE_INSENSITIVE)
}?.let { MongoFilters.regex(path(), it) }

fun String.gteOrNull(v: Any?): Bson? = v?.let { MongoFilters.gte(this, it) }

fun String.lteOrNull(v: Any?): Bson? = v?.let { MongoFilters.lte(this, it) }

fun String.regexOrNull(v: String?): Bson? = v?.takeIf(String::isNotBlank)?.let {
    val str = ReUtil.escape(it)
    MongoFilters.regex(this, str)
}

fun String.regexIgnoreCaseOrNull(v: String?): Bson? = v?.takeIf { it.isNotBlank() }?.let {
    Pattern.compile(ReUtil.escape(it), Pattern.CASE_INSENSITIVE)
}?.let { regexOrNull(it) }

fun String.eqOrNull(v: Any?): Bson? = v?.let { MongoFilters.eq(this, it) }
