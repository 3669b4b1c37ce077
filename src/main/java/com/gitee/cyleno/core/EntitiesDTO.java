/*
 * Carries a group of entity ids, which repository listBy accepts.
 */
package com.gitee.cyleno.core;

public record EntitiesDTO(Iterable<String> ids) {
}
