/**
 * Declares an empty abstract type with no fields, methods or behavior of its own.
 */
public abstract class Widget {
}
