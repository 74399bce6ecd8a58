package com.ibm.jsse2;

/*
 * The SP 800-131 and Suite B settings, read from system properties.
 */
final class SecurityLevel {

    // 0 off, 1 strict, 2 transition
    static int getSp800131Mode() {
        String mode = System.getProperty("com.ibm.jsse2.sp800-131");
        if ("strict".equalsIgnoreCase(mode)) {
            return 1;
        }
        return "transition".equalsIgnoreCase(mode) ? 2 : 0;
    }

    // 0 off, 1 for 128, 2 for 192
    static int getSuiteBMode() {
        String mode = System.getProperty("com.ibm.jsse2.suiteb");
        if ("128".equals(mode)) {
            return 1;
        }
        return "192".equals(mode) ? 2 : 0;
    }
}
