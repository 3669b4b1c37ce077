/*
 * Provides Guice singletons for a MongoDB coroutine client and a Jmongo bound to one database
 * name. The codec registry chains an optional custom registry, POJO codecs found by a classpath
 * scan, the Jmongo reference and operator codecs, and the driver defaults. Subclasses adjust
 * client settings through build.
 */
package com.gitee.cyleno.mongo.guice

import com.gitee.cyleno.mongo.Jmongo
import com.gitee.cyleno.mongo.MongoEntityBase
import com.gitee.cyleno.mongo.codec.IOperatorCodecProvider
import com.gitee.cyleno.mongo.codec.JmongoRefCodecProvider
import com.google.inject.AbstractModule
import com.google.inject.Provides
import com.google.inject.Singleton
import com.mongodb.MongoClientSettings
import com.mongodb.ServerApi
import com.mongodb.ServerApiVersion
import com.mongodb.kotlin.client.coroutine.MongoClient
import io.github.classgraph.ClassGraph
import jakarta.persistence.Embeddable
import org.bson.codecs.configuration.CodecRegistries
import org.bson.codecs.configuration.CodecRegistry
import org.bson.codecs.pojo.PojoCodecProvider

/**
 * Only the package names of the given classes are used, as roots for the scan.
 */
abstract class MongoGuice(private val database: String, vararg packages: Class<*>) : AbstractModule() {
    protected abstract fun build(builder: MongoClientSettings.Builder)
    protected open fun customerCodecRegistry(): CodecRegistry? {
        return null
    }

    // Registers every concrete, non-data entity or embeddable class found in the given packages
    protected open val pojoCodecRegistries: CodecRegistry by lazy {
        val builder: PojoCodecProvider.Builder = PojoCodecProvider.builder()
        // The scan runs once, on first access. A class whose Kotlin metadata cannot be read counts
        // as non-data and is kept.
        ClassGraph()
            .acceptPackages(*(packages.map { it.getPackageName() }.toTypedArray()))
            .enableAllInfo()
            .scan().use { scanResult ->
                scanResult.allClasses.asSequence()
                    .filterNot { it.isAbstract || it.isInterface || it.isAnnotation || it.isEnum || it.isPrivate || it.isSynthetic || it.isAnonymousInnerClass }
                    .map { it.loadClass() }
                    .filterNot { runCatching { it.kotlin.isData }.getOrDefault(false) }
                    .filter { MongoEntityBase::class.java.isAssignableFrom(it) || it.getAnnotation(Embeddable::class.java) != null }
                    .distinct()
                    .toList()
                    .forEach { builder.register(it) }
            }
        CodecRegistries.fromProviders(builder.build())
    }

    @[Singleton Provides]
    private fun CodecRegistry(): CodecRegistry {
        // Order matters because the combined registry uses the first registry that yields a codec.
        // A custom registry therefore overrides the scanned POJO codecs, and both override the
        // driver defaults.
        return buildList<CodecRegistry> {
            customerCodecRegistry()?.let { add(it) }
            add(pojoCodecRegistries)
            add(CodecRegistries.fromProviders(JmongoRefCodecProvider, IOperatorCodecProvider))
            add(MongoClientSettings.getDefaultCodecRegistry())
        }.let { CodecRegistries.fromRegistries(it) }
    }

    @[Singleton Provides]
    private fun MongoClient(codecRegistry: CodecRegistry): MongoClient {
        // Server API V1 and read/write retries are set before build, so a subclass can change
        // them.
        val builder = MongoClientSettings.builder()
            .serverApi(ServerApi.builder().version(ServerApiVersion.V1).build())
            .codecRegistry(codecRegistry)
            .retryWrites(true)
            .retryReads(true)
        build(builder)
        return builder.build().let { MongoClient.create(it) }
    }

    @[Singleton Provides]
    private fun Jmongo(client: MongoClient): Jmongo {
        // The client passed in is the singleton built above, so every Jmongo shares one connection
        // pool.
        return Jmongo(client, database)
    }
}
