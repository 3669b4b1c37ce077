/*
 * Sort direction for Sort: asc for ascending, desc for descending.
 */
package com.gitee.cyleno.core;

public enum SortStart {
    asc, desc
}
