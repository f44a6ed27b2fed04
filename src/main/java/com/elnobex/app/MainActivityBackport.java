/*
 * Declares an empty public final class with no fields or methods.
 */
package com.elnobex.app;

public final class MainActivityBackport {
}
