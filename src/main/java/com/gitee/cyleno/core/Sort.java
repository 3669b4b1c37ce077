/*
 * One sort key: the field named by id, and its direction.
 */
package com.gitee.cyleno.core;

public record Sort(String id, SortStart start) {
}
