/*
 * An example caller of the library, compiled with the tests and not shipped in its jar. It saves
 * the items named on the command line (apple and banana when none are given), then finds, updates,
 * lists, counts, deletes and purges them, against MONGO_URI (by default the stand-in from stubs/
 * at mongodb://127.0.0.1:27017).
 */
package example

import com.gitee.cyleno.core.DefaultOperator
import com.gitee.cyleno.guice.Jguice
import com.gitee.cyleno.mongo.CurdRepositoryJmongo
import com.gitee.cyleno.mongo.MongoEntityLoggable
import com.gitee.cyleno.mongo.guice.MongoGuice
import com.gitee.cyleno.mongo.kotlinx.inOrNullExt
import com.gitee.cyleno.mongo.kotlinx.regexIgnoreCaseOrNullExt
import com.mongodb.ConnectionString
import com.mongodb.MongoClientSettings
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import java.util.Date

class Item : MongoEntityLoggable() {
    var name: String? = null
    var price = 0
}

class ExampleGuice(private val uri: String) : MongoGuice("example", Item::class.java) {
    override fun build(builder: MongoClientSettings.Builder) {
        builder.applyConnectionString(ConnectionString(uri))
    }
}

class ItemRepository : CurdRepositoryJmongo<Item>()

fun main(args: Array<String>) = runBlocking<Unit> {
    Jguice.start(ExampleGuice(System.getenv("MONGO_URI") ?: "mongodb://127.0.0.1:27017"))
    val repository = ItemRepository()
    val operator = DefaultOperator("example", "Example")
    val names = args.ifEmpty { arrayOf("apple", "banana") }

    names.forEach { name ->
        repository.save(Item().also {
            it.id = name
            it.name = name
            it.price = name.length
            it.creator = operator
            it.createDateTime = Date()
        })
    }
    println("saved: ${names.joinToString()}")

    val first = repository.find(names.first())
    println("found ${first.id}: price ${first.price}, created by ${first.creator?.name}")

    first.price *= 10
    first.modifier = operator
    first.modifyDateTime = Date()
    repository.update(first)
    println("updated ${first.id}: price ${repository.find(first.id).price}")

    // Items left by earlier runs are not counted
    val given = listOfNotNull(Item::name.inOrNullExt(names.asList()))
    val withA = repository.list(given + listOfNotNull(Item::name.regexIgnoreCaseOrNullExt("a"))).map { it.name }.toList()
    println("names with an a: ${withA.sortedBy { it }.joinToString()}")
    println("count: ${repository.count(given)}")

    repository.delete(first)
    println("deleted ${first.id}: count ${repository.count(given)}, still stored: ${repository.findOrNull(first.id)?.deleted}")

    val last = repository.find(names.last())
    repository.purge(last)
    println("purged ${last.id}: stored ${repository.findOrNull(last.id) != null}")

    repository.jmongo.client.close()
}
