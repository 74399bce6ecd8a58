/*
 * Prints debug lines only when javax.net.debug contains the option or all; getInstance returns
 * null otherwise, so callers test for null first.
 */
package com.ibm.jsse2;

/*
 * Debug output, switched on by the javax.net.debug system property.
 */
final class Debug {

    static Debug getInstance(String option) {
        return isOn(option) ? new Debug() : null;
    }

    static boolean isOn(String option) {
        String options = System.getProperty("javax.net.debug");
        return options != null && (options.contains(option) || options.contains("all"));
    }

    void println(String message) {
        System.out.println(message);
    }
}
