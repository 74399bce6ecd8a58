/*
 * Describes SSL/TLS versions by their major and minor wire bytes and a display name, with shared
 * constants for SSLv2Hello through TLS 1.2 that lookups by bytes or by name return.
 */
package com.ibm.jsse2;

/*
 * An SSL/TLS protocol version: its two wire bytes and its name.
 */
final class ProtocolVersion {

    // SSL 2.0, whose hello carries the version as 0x0002
    static final ProtocolVersion SSL_2 = new ProtocolVersion(0, 2, "SSLv2Hello");
    static final ProtocolVersion SSL_3 = new ProtocolVersion(3, 0, "SSLv3");
    static final ProtocolVersion TLS10 = new ProtocolVersion(3, 1, "TLSv1");
    static final ProtocolVersion TLS11 = new ProtocolVersion(3, 2, "TLSv1.1");
    static final ProtocolVersion TLS12 = new ProtocolVersion(3, 3, "TLSv1.2");

    /**
     * SSL_2 is known to the lookups but lies below MIN.
     */
    static final ProtocolVersion MIN = SSL_3;
    static final ProtocolVersion MAX = TLS12;
    static final ProtocolVersion DEFAULT = TLS12;

    private static final ProtocolVersion[] known = { SSL_2, SSL_3, TLS10, TLS11, TLS12 };

    // major << 8 | minor
    final int version;
    final byte major;
    final byte minor;
    private final String name;

    private ProtocolVersion(int major, int minor, String name) {
        // Combined value, e.g. TLS12 gives 3 << 8 | 3 = 0x0303 = 771.
        this.version = (major << 8) | minor;
        this.major = (byte) major;
        this.minor = (byte) minor;
        this.name = name;
    }

    static ProtocolVersion fromBytes(byte major, byte minor) {
        for (ProtocolVersion v : known) {
            if (v.major == major && v.minor == minor) {
                return v;
            }
        }
        // Unknown bytes give a new, unshared instance; masking undoes sign extension, so byte 0xFE
        // counts as 254, and bytes 3 and 4 are named Unknown-3.4.
        return new ProtocolVersion(major & 0xFF, minor & 0xFF,
                "Unknown-" + (major & 0xFF) + "." + (minor & 0xFF));
    }

    static ProtocolVersion fromName(String name) {
        for (ProtocolVersion v : known) {
            if (v.name.equals(name)) {
                return v;
            }
        }
        // Only the five known names match, and case-sensitively.
        throw new IllegalArgumentException("Unsupported protocol: " + name);
    }

    @Override
    public String toString() {
        return name;
    }
}
