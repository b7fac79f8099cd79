// Stand-in for org.iharder.Base64 (not served by a registry under this name): only the member the
// program calls, handing on to java.util.Base64.
package org.iharder;

public class Base64 {
    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
