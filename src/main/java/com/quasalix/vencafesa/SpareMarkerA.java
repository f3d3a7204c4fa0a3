/*
 * Empty final class with no fields, methods or state.
 */
package com.quasalix.vencafesa;

public final class SpareMarkerA {
}
