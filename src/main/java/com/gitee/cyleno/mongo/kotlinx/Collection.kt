/*
 * Kotlin extensions over the coroutine MongoDB driver for index setup, codec round-trips, id
 * lookups, counting, listing and sorting. The count and list overloads take a condition as a
 * single Bson, a Flow, an array or an iterable. The collection forms reduce the conditions through
 * asFilter and then delegate to the nullable-Bson overload. Sort inputs reach FindFlow.sort
 * through asSort in the same way. The codec helpers use the collection's own codec registry, so
 * they encode and decode the same way the driver does.
 */
package com.gitee.cyleno.mongo.kotlinx

import cn.hutool.log.Log
import com.gitee.cyleno.core.Sort
import com.gitee.cyleno.core.SortStart
import com.gitee.cyleno.mongo.Jmongo
import com.mongodb.client.model.Filters
import com.mongodb.client.model.IndexOptions
import com.mongodb.client.model.Sorts
import com.mongodb.kotlin.client.coroutine.FindFlow
import com.mongodb.kotlin.client.coroutine.MongoCollection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.flow.singleOrNull
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.reactor.mono
import org.bson.BsonDocument
import org.bson.BsonDocumentReader
import org.bson.BsonDocumentWriter
import org.bson.codecs.DecoderContext
import org.bson.codecs.EncoderContext
import org.bson.conversions.Bson
import reactor.core.publisher.Mono
import reactor.core.scheduler.Schedulers
import reactor.util.retry.Retry
import java.time.Duration

// After a short delay, creates the index in the background unless one with the same name already exists.
fun MongoCollection<*>.ensureIndex(bson: Bson, options: IndexOptions) {
    // The whole chain is fire-and-forget: subscribe() returns at once, and the 3-second wait runs
    // on Reactor's bounded elastic scheduler.
    Mono.delay(Duration.ofSeconds(3))
        .subscribeOn(Schedulers.boundedElastic())
        .flatMap {
            mono(Dispatchers.IO) {
                val document = listIndexes().firstOrNull {
                    it.getString("name") == options.name
                }
                // The returned value, either the existing index document or the creation result,
                // is discarded; only the side effect matters.
                document ?: createIndex(bson, options.background(true))
            }.retryWhen(Retry.backoff(3, Duration.ofSeconds(3)))
        }
        .doOnError { Log.get().error(it) }
        .subscribe()
}

/**
 * The codec is looked up by the runtime class of o, not a declared type, and use closes the writer
 * before the filled document is returned.
 */
fun MongoCollection<*>.asBson(o: Any): BsonDocument {
    val document = BsonDocument()
    BsonDocumentWriter(document).use { writer ->
        val codec = codecRegistry[o.javaClass]
        codec.encode(writer, o, EncoderContext.builder().build())
    }
    return document
}

/**
 * T must be reified so that T::class.java can select the decoding codec from the registry.
 */
inline fun <reified T> MongoCollection<*>.fromBson(bson: BsonDocument): T {
    BsonDocumentReader(bson).use { reader ->
        val codec = this.codecRegistry[T::class.java]
        return codec.decode(reader, DecoderContext.builder().build())
    }
}

/**
 * The string is parsed as JSON first, so malformed input throws from BsonDocument.parse before any
 * decoding happens.
 */
inline fun <reified T> MongoCollection<*>.fromBson(bson: String): T {
    BsonDocument.parse(bson).let { document ->
        BsonDocumentReader(document).use { reader ->
            val codec = this.codecRegistry[T::class.java]
            return codec.decode(reader, DecoderContext.builder().build())
        }
    }
}

/**
 * This counts every document matching the id rather than stopping at the first one.
 */
suspend fun MongoCollection<*>.exists(id: Any): Boolean {
    val bson = Jmongo.idEq(id)
    return countDocuments(bson) > 0
}

suspend fun <T : Any> MongoCollection<T>.singleOrNull(id: Any): T? {
    val bson = Jmongo.idEq(id)
    // Flow.singleOrNull returns null both when nothing matches and when more than one document
    // matches.
    return find(bson).singleOrNull()
}

suspend fun <T : Any> MongoCollection<T>.single(id: Any): T {
    val bson = Jmongo.idEq(id)
    // Flow.single throws NoSuchElementException on no match and IllegalArgumentException on more
    // than one.
    return find(bson).single()
}

suspend fun MongoCollection<*>.count(condition: Bson? = null): Long = this.let { c ->
    when (condition) {
        // A null condition counts the whole collection.
        null -> c.countDocuments()
        else -> c.countDocuments(condition)
    }
}

suspend fun MongoCollection<*>.count(condition: Flow<Bson>): Long = this.let { c ->
    val filter = condition.asFilter()
    c.count(filter)
}

suspend fun MongoCollection<*>.count(condition: Array<Bson?>): Long = this.let { c ->
    val filter = condition.asFlow().asFilter()
    c.count(filter)
}

suspend fun MongoCollection<*>.count(condition: Iterable<Bson?>): Long = this.let { c ->
    val filter = condition.asFlow().asFilter()
    c.count(filter)
}

fun <T : Any> MongoCollection<T>.list(condition: Bson? = null): FindFlow<T> = this.let { c ->
    when (condition) {
        null -> c.find()
        else -> c.find(condition)
    }.allowDiskUse(true)
}

suspend fun <T : Any> MongoCollection<T>.list(condition: Flow<Bson>): FindFlow<T> = this.let { c ->
    val filter = condition.asFilter()
    c.list(filter)
}

suspend fun <T : Any> MongoCollection<T>.list(condition: Array<Bson?>): FindFlow<T> = this.let { c ->
    val filter = condition.asFlow().asFilter()
    c.list(filter)
}

suspend fun <T : Any> MongoCollection<T>.list(condition: Iterable<Bson?>): FindFlow<T> = this.let { c ->
    val filter = condition.asFlow().asFilter()
    c.list(filter)
}

suspend fun <T : Any> FindFlow<T>.sort(sort: Flow<Sort>?): FindFlow<T> = this.let { c ->
    val bson = sort?.asSort()
    c.sort(bson)
}

suspend fun <T : Any> FindFlow<T>.sort(sort: Array<out Sort?>): FindFlow<T> = this.let { c ->
    val bson = sort.asFlow().asSort()
    c.sort(bson)
}

suspend fun <T : Any> FindFlow<T>.sort(sort: Iterable<Sort?>?): FindFlow<T> = this.let { c ->
    val bson = sort?.asFlow()?.asSort()
    c.sort(bson)
}

/**
 * Example: [null, a, b] becomes Filters.and([a, b]), [a] becomes a alone, and [] or [null] becomes
 * null.
 */
suspend fun Flow<Bson?>.asFilter(): Bson? = this
    .filterNotNull()
    .toList()
    .let { list ->
        when (list.size) {
            0 -> null
            1 -> list.first()
            else -> Filters.and(list)
        }
    }

suspend fun Flow<Sort?>.asSort(): Bson? = this
    .filterNotNull()
    .distinctUntilChangedBy { it.id() }
    .toList()
    .map {
        // Any start value other than SortStart.asc sorts descending.
        when (it.start()) {
            SortStart.asc -> Sorts.ascending(it.id())
            else -> Sorts.descending(it.id())
        }
    }
    .let { list ->
        when (list.size) {
            0 -> null
            // A single key is used as is; two or more are combined in list order by Sorts.orderBy.
            1 -> list.first()
            else -> Sorts.orderBy(list)
        }
    }
