package com.fenrora.core;

/**
 * Receiver of an AsyncQueryHelper query; the helper keeps it and calls none of its members.
 */
public interface QueryCallback {
}
