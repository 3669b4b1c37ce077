/*
 * Deprecated provider that returns IOperatorCodec only when the requested class is exactly
 * IOperator or DefaultOperator. It returns null for every other class, including subclasses, so
 * the registry can ask other providers.
 */
package com.gitee.cyleno.mongo.codec

import com.gitee.cyleno.core.DefaultOperator
import com.gitee.cyleno.core.IOperator
import org.bson.codecs.Codec
import org.bson.codecs.configuration.CodecProvider
import org.bson.codecs.configuration.CodecRegistry

@Deprecated(message = "user DefaultOperator")
object IOperatorCodecProvider : CodecProvider {
    @Suppress("UNCHECKED_CAST")
    override fun <T> get(clazz: Class<T>, registry: CodecRegistry?): Codec<T>? {
        return clazz.takeIf { it == IOperator::class.java || it == DefaultOperator::class.java }
            ?.let { IOperatorCodec as Codec<T> }
    }
}
