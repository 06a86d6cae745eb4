/*
 * Callback whose one method, protect, takes a long fd and returns a boolean.
 */
package cyvavo;

public interface Protector {
    boolean protect(long fd);
}
