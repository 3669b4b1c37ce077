/*
 * Deprecated provider that returns JmongoRefCodec for exactly the JmongoRef class and null for
 * every other class, leaving those to other providers in the registry.
 */
package com.gitee.cyleno.mongo.codec

import com.gitee.cyleno.mongo.JmongoRef
import org.bson.codecs.Codec
import org.bson.codecs.configuration.CodecProvider
import org.bson.codecs.configuration.CodecRegistry

@Deprecated(message = "user id")
object JmongoRefCodecProvider : CodecProvider {
    @Suppress("UNCHECKED_CAST")
    override fun <T> get(clazz: Class<T>, registry: CodecRegistry?): Codec<T>? {
        return clazz.takeIf { it == JmongoRef::class.java }
            ?.let { JmongoRefCodec as Codec<T> }
    }
}
