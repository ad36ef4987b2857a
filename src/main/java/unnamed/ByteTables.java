/*
 * Seven public static two-byte tables; final fixes only the array references, so any caller can
 * still change their elements.
 */
package unnamed;

public final class ByteTables {

    public static final byte[] codesA = {4, 5};
    public static final byte[] codesB = {12, 6};
    public static final byte[] codesC = {1, 1};
    public static final byte[] codesD = {9, 2};
    public static final byte[] codesE = {12, 6};
    public static final byte[] codesF = {6, 6};
    public static final byte[] codesG = {3, 3};
}
