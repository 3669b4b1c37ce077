package com.gitee.cyleno.guice

import com.google.inject.Guice
import com.google.inject.Injector
import com.google.inject.Key
import com.google.inject.Module
import kotlin.reflect.KProperty
import kotlin.reflect.jvm.javaType

/**
 * Holds the application's injector; start it once with the modules, then read instances from it,
 * or delegate a property to it (`val jmongo: Jmongo by Jguice`).
 */
object Jguice {
    private lateinit var injector: Injector

    fun start(vararg modules: Module) {
        injector = Guice.createInjector(*modules)
    }

    fun <T> getInstance(key: Key<T>): T = injector.getInstance(key)

    @Suppress("UNCHECKED_CAST")
    operator fun <T> getValue(thisRef: Any?, property: KProperty<*>): T =
        injector.getInstance(Key.get(property.returnType.javaType)) as T
}
