/*
 * An operator's id and name; DefaultOperator holds them as plain data.
 */
package com.gitee.cyleno.core

interface IOperator {
    val id: String
    val name: String
}

data class DefaultOperator(override val id: String, override val name: String) : IOperator
