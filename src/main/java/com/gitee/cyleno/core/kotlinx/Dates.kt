package com.gitee.cyleno.core.kotlinx

import java.time.LocalDate
import java.time.ZoneId
import java.util.Date

fun Date.ld(): LocalDate = toInstant().atZone(ZoneId.systemDefault()).toLocalDate()

// The start of that day in the system time zone
fun LocalDate.date(): Date = Date.from(atStartOfDay(ZoneId.systemDefault()).toInstant())
