/*
 * Converts JmongoRef values to and from BSON, so a reference field is written as an embedded
 * document and read back into a JmongoRef. Encoding writes the collection, then the id, then the
 * database if there is one. Decoding accepts the fields in any order and skips any field it does
 * not know.
 */
package com.gitee.cyleno.mongo.codec

import com.gitee.cyleno.mongo.JmongoRef
import com.gitee.cyleno.mongo.MongoEntityBase
import org.bson.BsonReader
import org.bson.BsonType
import org.bson.BsonWriter
import org.bson.codecs.Codec
import org.bson.codecs.DecoderContext
import org.bson.codecs.EncoderContext

/**
 * Stores a JmongoRef in DBRef's layout: {"$ref": collection, "$id": id, "$db": database}, "$db"
 * only when set.
 */
@Deprecated(message = "user id")
object JmongoRefCodec : Codec<JmongoRef<*>> {
    private const val REF_COL = "\$ref"
    private const val ID_COL = "\$id"
    private const val DB_COL = "\$db"

    /**
     * A class literal cannot carry the star projection, so the raw class is cast to match
     * Codec<JmongoRef<*>>.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getEncoderClass() = JmongoRef::class.java as Class<JmongoRef<*>>

    override fun encode(writer: BsonWriter, value: JmongoRef<*>, encoderContext: EncoderContext) {
        writer.writeStartDocument()
        writer.writeString(REF_COL, value.collectionName)
        writer.writeString(ID_COL, value.id)
        value.databaseName?.let { writer.writeString(DB_COL, it) }
        writer.writeEndDocument()
    }

    override fun decode(reader: BsonReader, decoderContext: DecoderContext): JmongoRef<*> {
        var collectionName: String? = null
        var id: String? = null
        var databaseName: String? = null
        reader.readStartDocument()
        while (reader.readBsonType() != BsonType.END_OF_DOCUMENT) {
            when (reader.readName()) {
                REF_COL -> collectionName = reader.readString()
                ID_COL -> id = reader.readString()
                DB_COL -> databaseName = reader.readString()
                else -> reader.skipValue()
            }
        }
        reader.readEndDocument()
        // Throws NullPointerException when the document lacks "$ref" or "$id". The type argument
        // is MongoEntityBase whatever the stored collection, since the BSON carries no Kotlin
        // type.
        return JmongoRef<MongoEntityBase>(databaseName, collectionName!!, id!!)
    }
}
