/*
 * Ten integer kind codes, zero through nine, each name ending in its own value.
 */
package com.fenrora.api;

/**
 * The codes for various kinds
 */
public interface KindCodes {

    int KIND_0 = 0;
    int KIND_1 = 1;
    int KIND_2 = 2;
    int KIND_3 = 3;
    int KIND_4 = 4;
    int KIND_5 = 5;
    int KIND_6 = 6;
    int KIND_7 = 7;
    int KIND_8 = 8;
    int KIND_9 = 9;
}
