/*
 * Carries one entity id, which repository find accepts as its key.
 */
package com.gitee.cyleno.core;

public record EntityDTO(String id) {
}
