/*
 * Unchecked exception with no members beyond those RuntimeException provides.
 */
package com.zenraren.aps;

public class TestException extends RuntimeException {
}
