/*
 * Deprecated BSON codec that writes an operator as a document with string fields id and name. It
 * reads such a document back into a DefaultOperator.
 */
package com.gitee.cyleno.mongo.codec

import com.gitee.cyleno.core.DefaultOperator
import com.gitee.cyleno.core.IOperator
import org.bson.BsonReader
import org.bson.BsonType
import org.bson.BsonWriter
import org.bson.codecs.Codec
import org.bson.codecs.DecoderContext
import org.bson.codecs.EncoderContext
import org.bson.codecs.configuration.CodecConfigurationException

@Deprecated(message = "user DefaultOperator")
object IOperatorCodec : Codec<IOperator> {
    private const val ID_COL = "id"
    /**
     * Decode also accepts this key, so documents stored with _id still load, but encode only ever
     * writes id.
     */
    private const val OLD_ID_COL = "_id"
    private const val NAME_COL = "name"

    override fun getEncoderClass() = IOperator::class.java

    override fun encode(writer: BsonWriter, value: IOperator?, encoderContext: EncoderContext) {
        // A null value writes nothing at all, not even an empty document.
        if (value == null) return
        writer.writeStartDocument()
        writer.writeString(ID_COL, value.id)
        writer.writeString(NAME_COL, value.name)
        writer.writeEndDocument()
    }

    override fun decode(reader: BsonReader, decoderContext: DecoderContext): IOperator {
        var id: String? = null
        var name: String? = null
        reader.readStartDocument()
        while (reader.readBsonType() != BsonType.END_OF_DOCUMENT) {
            val k = reader.readName()
            // Every field is read as a string, so a field of any other BSON type fails here.
            val v = reader.readString()
            when (k) {
                ID_COL, OLD_ID_COL -> id = v
                NAME_COL -> name = v
                else -> throw CodecConfigurationException("decode： $encoderClass for $k")
            }
        }
        reader.readEndDocument()
        // A document lacking id or name throws NullPointerException here, and an unknown field
        // name has already thrown above.
        return DefaultOperator(id!!, name!!)
    }
}
