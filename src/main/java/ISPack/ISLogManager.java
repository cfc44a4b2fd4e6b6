/*
 * Declares an empty public class with no fields or methods.
 */
package ISPack;

public class ISLogManager {
}
