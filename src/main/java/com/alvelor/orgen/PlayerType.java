/*
 * An enumeration whose only constant is STREAM.
 */
package com.alvelor.orgen;

enum PlayerType {
    STREAM
}
