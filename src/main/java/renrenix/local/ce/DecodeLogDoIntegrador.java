/*
 * Declares an empty public class in this package, with no fields, constructors or methods.
 */
package renrenix.local.ce;

public class DecodeLogDoIntegrador {
}
