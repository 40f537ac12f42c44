/*
 * Declares an empty public class with no fields or methods.
 */
package com.sollenia.mrmodel;

public class BleHelper {
}
