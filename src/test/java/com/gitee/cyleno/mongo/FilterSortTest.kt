/*
 * Tests the filter builders that return null and the sort extension against stored persons. Each
 * builder answers null for blank, empty or absent input, and names() drops the nulls before
 * listing. As a result, a skipped condition widens the result instead of matching nothing.
 */
package com.gitee.cyleno.mongo

import com.gitee.cyleno.core.Sort
import com.gitee.cyleno.core.SortStart
import com.gitee.cyleno.mongo.entity.Person
import com.gitee.cyleno.mongo.entity.PersonRepository
import com.gitee.cyleno.mongo.entity.names
import com.gitee.cyleno.mongo.entity.person
import com.gitee.cyleno.mongo.kotlinx.eqOrNull
import com.gitee.cyleno.mongo.kotlinx.eqOrNullExt
import com.gitee.cyleno.mongo.kotlinx.gteOrNullExt
import com.gitee.cyleno.mongo.kotlinx.inOrNull
import com.gitee.cyleno.mongo.kotlinx.inOrNullExt
import com.gitee.cyleno.mongo.kotlinx.lteOrNullExt
import com.gitee.cyleno.mongo.kotlinx.orOrNullExt
import com.gitee.cyleno.mongo.kotlinx.regexIgnoreCaseOrNull
import com.gitee.cyleno.mongo.kotlinx.regexIgnoreCaseOrNullExt
import com.gitee.cyleno.mongo.kotlinx.regexOrNull
import com.gitee.cyleno.mongo.kotlinx.regexOrNullExt
import com.gitee.cyleno.mongo.kotlinx.sort
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.bson.conversions.Bson
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.text.SimpleDateFormat

class FilterSortTest : MongoTestBase() {
    private val repository = PersonRepository()
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm")

    private suspend fun names(vararg condition: Bson?) =
        names(repository.list(condition.filterNotNull()))

    @Test
    fun filtersSkipEmptyInputAndMatchStoredData() = runBlocking<Unit> {
        // The names differ by case and by a literal dot, and the birth times fall just around
        // midnights, so the regex, case and date filters each pick out different rows.
        listOf("a.c" to "2024-03-09 23:59", "abc" to "2024-03-10 00:00", "A.C" to "2024-03-10 23:30", "xyz" to "2024-03-11 00:00")
            .forEachIndexed { i, (name, born) -> repository.insert(person("p$i", name).also { it.born = format.parse(born) }) }

        assertNull(Person::name.eqOrNullExt(" "))
        assertNull("name".eqOrNull(""))
        assertNull(Person::name.inOrNullExt(emptyList<String>()))
        assertNull(Person::name.regexOrNullExt(""))
        assertNull(orOrNullExt(null, null))
        // A null eq and a blank regex both vanish, leaving no condition, so all four persons come
        // back.
        assertEquals(4, names(Person::name.eqOrNullExt(null), "name".regexOrNull(" ")).size)

        // The dot is taken literally: "abc" would match the pattern a.c, yet only "a.c" is
        // expected.
        assertEquals(listOf("a.c"), names(Person::name.regexOrNullExt("a.c")))
        assertEquals(listOf("a.c"), names("name".regexOrNull("a.c")))
        // Ignoring case, "a.C" matches "a.c" and "A.C", but still not "abc".
        assertEquals(listOf("A.C", "a.c"), names(Person::name.regexIgnoreCaseOrNullExt("a.C")))
        assertEquals(listOf("A.C", "a.c"), names("name".regexIgnoreCaseOrNull("A.c")))
        assertEquals(listOf("abc", "xyz"), names("name".inOrNull(listOf("abc", "xyz"))))
        assertEquals(listOf("xyz"), names(Person::name.inOrNullExt(listOf("xyz")), Person::name.eqOrNullExt("xyz")))

        val noon = format.parse("2024-03-10 12:00")
        // Both bounds are the same noon, yet abc at that day's midnight and A.C at 23:30 match,
        // while a.c one minute earlier and xyz at the next midnight do not. So each date bound
        // covers its whole day.
        assertEquals(listOf("A.C", "abc"), names(Person::born.gteOrNullExt(noon), Person::born.lteOrNullExt(noon)))
        // The null argument is skipped and the other two conditions are ORed.
        assertEquals(listOf("a.c", "xyz"), names(orOrNullExt(Person::name.eqOrNullExt("a.c"), null, "name".eqOrNull("xyz"))))
    }

    @Test
    fun sortsAscendingAndDescending() = runBlocking<Unit> {
        listOf(person("p1", "Ann", 30), person("p2", "Bea", 20), person("p3", "Cid", 30)).forEach { repository.insert(it) }
        // Ages 30, 20 and 30, sorted by age ascending and then by name descending, put Bea first;
        // the tie at 30 puts Cid before Ann.
        val sorted = repository.list(emptyList())
            .sort(listOf(Sort("age", SortStart.asc), Sort("name", SortStart.desc)))
            .map { it.name }.toList()
        assertEquals(listOf("Bea", "Cid", "Ann"), sorted)
    }
}
