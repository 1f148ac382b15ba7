/*
 * Declares an empty final class with no fields or methods.
 */
package app.alvarex;

public final class Marker {
}
