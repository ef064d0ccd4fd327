/*
 * Four option codes, each name ending in its value, zero to three.
 */
package com.fenrora.api;

/**
 * Option codes
 */
public interface OptionCodes {

    int OPTION_0 = 0;
    int OPTION_1 = 1;
    int OPTION_2 = 2;
    int OPTION_3 = 3;
}
