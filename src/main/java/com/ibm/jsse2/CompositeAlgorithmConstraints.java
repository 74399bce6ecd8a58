/*
 * Decides whether a TLS algorithm, key, or algorithm-and-key pair may be used by chaining several
 * AlgorithmConstraints checks and requiring all of them to agree. Each instance may hold a
 * per-socket or per-engine constraint taken from SSLParameters and an optional allow list; these
 * are checked first. Three shared, class-wide constraint sets are then checked in turn: a disabled
 * list, a legacy list that can be switched off per instance, and a policy list chosen once from
 * SecurityLevel modes. The first check that refuses ends the chain, and later checks are never
 * consulted.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmDecomposer;
import com.ibm.security.util.DisabledAlgorithmConstraints;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;

final class CompositeAlgorithmConstraints implements AlgorithmConstraints
{
    
    /**
     * Shared by every instance and built once in the static block; consulted by all three permits
     * overloads after the per-instance checks.
     */
    private static final AlgorithmConstraints disabledConstraints;
    /**
     * Consulted only when applyLegacyChecks is true, so one class-wide list can be switched on or
     * off per instance.
     */
    private static final AlgorithmConstraints legacyConstraints;
    private static final AlgorithmConstraints policyConstraints;
    /**
     * Null means no socket or engine was supplied, or it returned no constraints; the permits
     * methods skip this step when null.
     */
    private AlgorithmConstraints socketConstraints = null;
    /**
     * Set only by the three-argument constructors, and only when the socket or engine is non-null;
     * null skips the allow-list step.
     */
    private AlgorithmConstraints allowListConstraints = null;
    /**
     * Starts true; the boolean constructors can only turn it off, never back on.
     */
    private boolean applyLegacyChecks = true;
    /**
     * Built with no socket constraints and legacy checks on, so only the disabled, legacy and
     * policy sets apply.
     */
    static final AlgorithmConstraints permissiveConstraints;
    /**
     * Built with no socket constraints and legacy checks off, so only the disabled and policy sets
     * apply.
     */
    static final AlgorithmConstraints restrictedConstraints;
    private static final String[] stringTable;
    
    CompositeAlgorithmConstraints(final AlgorithmConstraints socketConstraints) {
        this.socketConstraints = socketConstraints;
    }
    
    /**
     * A null socket leaves socketConstraints null, so only the shared checks run.
     */
    CompositeAlgorithmConstraints(final SSLSocket sslSocket, final boolean checkLegacy) {
        if (sslSocket != null) {
            this.socketConstraints = sslSocket.getSSLParameters().getAlgorithmConstraints();
        }
        if (!checkLegacy) {
            this.applyLegacyChecks = false;
        }
    }
    
    CompositeAlgorithmConstraints(final SSLEngine sslEngine, final boolean checkLegacy) {
        if (sslEngine != null) {
            this.socketConstraints = sslEngine.getSSLParameters().getAlgorithmConstraints();
        }
        if (!checkLegacy) {
            this.applyLegacyChecks = false;
        }
    }
    
    /**
     * The allow list is built only inside the non-null branch: with a null socket,
     * allowedAlgorithms plays no part and no allow-list check happens.
     */
    CompositeAlgorithmConstraints(final SSLSocket sslSocket, final String[] allowedAlgorithms, final boolean checkLegacy) {
        if (sslSocket != null) {
            this.socketConstraints = sslSocket.getSSLParameters().getAlgorithmConstraints();
            this.allowListConstraints = new AllowListAlgorithmConstraints(allowedAlgorithms);
        }
        if (!checkLegacy) {
            this.applyLegacyChecks = false;
        }
    }
    
    CompositeAlgorithmConstraints(final SSLEngine sslEngine, final String[] allowedAlgorithms, final boolean checkLegacy) {
        if (sslEngine != null) {
            this.socketConstraints = sslEngine.getSSLParameters().getAlgorithmConstraints();
            this.allowListConstraints = new AllowListAlgorithmConstraints(allowedAlgorithms);
        }
        if (!checkLegacy) {
            this.applyLegacyChecks = false;
        }
    }
    
    @Override
    public boolean permits(final Set<CryptoPrimitive> primitives, final String algorithm, final AlgorithmParameters algorithmParameters) {
        // Checks run in a fixed order: allow list, socket, disabled, legacy if enabled, then
        // policy. Each runs only while permits is still true, so a later check, including any
        // exception it throws for bad input, is reached only if every earlier one passed. For
        // example, a name refused by the allow list never reaches the policy check.
        boolean permits = true;
        if (this.allowListConstraints != null) {
            permits = this.allowListConstraints.permits(primitives, algorithm, algorithmParameters);
        }
        if (permits && this.socketConstraints != null) {
            permits = this.socketConstraints.permits(primitives, algorithm, algorithmParameters);
        }
        if (permits) {
            permits = CompositeAlgorithmConstraints.disabledConstraints.permits(primitives, algorithm, algorithmParameters);
        }
        if (permits && this.applyLegacyChecks) {
            permits = CompositeAlgorithmConstraints.legacyConstraints.permits(primitives, algorithm, algorithmParameters);
        }
        if (permits) {
            permits = CompositeAlgorithmConstraints.policyConstraints.permits(primitives, algorithm, algorithmParameters);
        }
        return permits;
    }
    
    @Override
    public boolean permits(final Set<CryptoPrimitive> primitives, final Key key) {
        // Same chain as the name-based overload; the allow list here always answers true, so
        // key-only checks start with the socket constraints.
        boolean permits = true;
        if (this.allowListConstraints != null) {
            permits = this.allowListConstraints.permits(primitives, key);
        }
        if (permits && this.socketConstraints != null) {
            permits = this.socketConstraints.permits(primitives, key);
        }
        if (permits) {
            permits = CompositeAlgorithmConstraints.disabledConstraints.permits(primitives, key);
        }
        if (permits && this.applyLegacyChecks) {
            permits = CompositeAlgorithmConstraints.legacyConstraints.permits(primitives, key);
        }
        if (permits) {
            permits = CompositeAlgorithmConstraints.policyConstraints.permits(primitives, key);
        }
        return permits;
    }
    
    @Override
    public boolean permits(final Set<CryptoPrimitive> primitives, final String algorithm, final Key key, final AlgorithmParameters algorithmParameters) {
        // Same chain and short-circuit order as the other overloads, passing the name, key and
        // parameters to every step.
        boolean permits = true;
        if (this.allowListConstraints != null) {
            permits = this.allowListConstraints.permits(primitives, algorithm, key, algorithmParameters);
        }
        if (permits && this.socketConstraints != null) {
            permits = this.socketConstraints.permits(primitives, algorithm, key, algorithmParameters);
        }
        if (permits) {
            permits = CompositeAlgorithmConstraints.disabledConstraints.permits(primitives, algorithm, key, algorithmParameters);
        }
        if (permits && this.applyLegacyChecks) {
            permits = CompositeAlgorithmConstraints.legacyConstraints.permits(primitives, algorithm, key, algorithmParameters);
        }
        if (permits) {
            permits = CompositeAlgorithmConstraints.policyConstraints.permits(primitives, algorithm, key, algorithmParameters);
        }
        return permits;
    }
    
    // Decodes an obfuscated string literal by XOR with a repeating five-value key.
    private static String decode(final String s) {
        // Each character is XORed with a value picked by its position modulo five, so the key
        // repeats every five characters: index 7 gives 7 % 5 = 2 and uses mask 80. Interning
        // returns the canonical instance for equal contents.
        final char[] chars = s.toCharArray();
        for (int j = 0; j < chars.length; ++j) {
            int mask;
            switch (j % 5) {
                case 0:
                    mask = 59;
                    break;
                case 1:
                    mask = 29;
                    break;
                case 2:
                    mask = 80;
                    break;
                case 3:
                    mask = 90;
                    break;
                default:
                    mask = 12;
                    break;
            }
            chars[j] = (char) (chars[j] ^ mask);
        }
        return new String(chars).intern();
    }
    
    static {
        // Must run before the next two lines, which read entries 1 and 0 of this table.
        stringTable = new String[] { decode(""), decode("") };
        disabledConstraints = new DisabledAlgorithmConstraints(CompositeAlgorithmConstraints.stringTable[1], new FlexibleAlgorithmDecomposer());
        legacyConstraints = new DisabledAlgorithmConstraints(CompositeAlgorithmConstraints.stringTable[0], new FlexibleAlgorithmDecomposer(true));
        // Created after the table; its list is fixed inside PolicyAlgorithmConstraints' own static
        // block, and the null argument does not feed the list.
        policyConstraints = new PolicyAlgorithmConstraints(null, new FlexibleAlgorithmDecomposer(true));
        permissiveConstraints = new CompositeAlgorithmConstraints(null);
        // The cast picks the SSLSocket overload; without it a bare null would match both
        // two-argument constructors taking a socket or an engine.
        restrictedConstraints = new CompositeAlgorithmConstraints((SSLSocket)null, false);
    }
    
    /**
     * Accepts an algorithm name only if it matches, ignoring case, one of the names given at
     * construction; key-only queries always pass.
     */
    private static class AllowListAlgorithmConstraints implements AlgorithmConstraints
    {
        private String[] allowedAlgorithms;
        
        AllowListAlgorithmConstraints(final String[] algorithms) {
            if (algorithms != null) {
                // clone gives this object its own array, so later changes to the caller's array do
                // not change which names are accepted.
                this.allowedAlgorithms = algorithms.clone();
            }
            else {
                this.allowedAlgorithms = null;
            }
        }
        
        @Override
        public boolean permits(final Set<CryptoPrimitive> primitives, String algorithm, final AlgorithmParameters algorithmParameters) {
            // Input is validated before the list is consulted, so an empty name or an empty
            // primitive set throws even when the list is empty.
            if (algorithm == null || algorithm.length() == 0) {
                throw new IllegalArgumentException(AllowListAlgorithmConstraints.stringTable[1]);
            }
            if (primitives == null || primitives.isEmpty()) {
                throw new IllegalArgumentException(AllowListAlgorithmConstraints.stringTable[2]);
            }
            // With no list or an empty one, every name is refused.
            if (this.allowedAlgorithms == null || this.allowedAlgorithms.length == 0) {
                return false;
            }
            // If the first table entry appears after the start of the name, only the text before
            // it is compared; a match at position 0 (index 0) leaves the name whole. For example,
            // a hit at index 4 keeps the first four characters.
            final int index = algorithm.indexOf(AllowListAlgorithmConstraints.stringTable[0]);
            if (index > 0) {
                algorithm = algorithm.substring(0, index);
            }
            for (final String allowedAlgorithm : this.allowedAlgorithms) {
                if (algorithm.equalsIgnoreCase(allowedAlgorithm)) {
                    return true;
                }
            }
            return false;
        }
        
        @Override
        public final boolean permits(final Set<CryptoPrimitive> primitives, final Key key) {
            // No key check happens at this layer, leaving key limits to the later constraints in
            // the composite chain.
            return true;
        }
        
        @Override
        public final boolean permits(final Set<CryptoPrimitive> primitives, final String algorithm, final Key key, final AlgorithmParameters algorithmParameters) {
            if (algorithm == null || algorithm.length() == 0) {
                throw new IllegalArgumentException(AllowListAlgorithmConstraints.stringTable[1]);
            }
            // The key and parameters do not affect the result; only the name is matched.
            return this.permits(primitives, algorithm, algorithmParameters);
        }
        
        // Decodes an obfuscated string literal by XOR with a repeating five-value key.
        private static String decode(final String s) {
            final char[] chars = s.toCharArray();
            for (int j = 0; j < chars.length; ++j) {
                int mask;
                switch (j % 5) {
                    case 0:
                        mask = 55;
                        break;
                    case 1:
                        mask = 44;
                        break;
                    case 2:
                        mask = 63;
                        break;
                    case 3:
                        mask = 22;
                        break;
                    default:
                        mask = 30;
                        break;
                }
                chars[j] = (char) (chars[j] ^ mask);
            }
            return new String(chars).intern();
        }
        
        private static final String[] stringTable = { decode(""), decode(""), decode("") };
    }
    
    /**
     * Restricts algorithms to the active list selected from SecurityLevel modes when this class is
     * first initialised, using the check helpers inherited from DisabledAlgorithmConstraints.
     */
    private static class PolicyAlgorithmConstraints extends DisabledAlgorithmConstraints
    {
        private static String[] activeAlgorithms;
        
        private PolicyAlgorithmConstraints(final String[] algorithms, final AlgorithmDecomposer algorithmDecomposer) {
            // Reading activeAlgorithms here triggers this class's static block first, so the list
            // is already chosen when passed to the superclass.
            super(PolicyAlgorithmConstraints.activeAlgorithms, algorithmDecomposer);
        }
        
        @Override
        public final boolean permits(final Set<CryptoPrimitive> primitives, final String algorithm, final AlgorithmParameters algorithmParameters) {
            if (primitives == null || primitives.isEmpty()) {
                throw new IllegalArgumentException(PolicyAlgorithmConstraints.stringTable[0]);
            }
            // Uses the inherited checkAlgorithm with the active list and inherited decomposer; the
            // parameters do not take part.
            return this.checkAlgorithm(PolicyAlgorithmConstraints.activeAlgorithms, algorithm, this.decomposer);
        }
        
        @Override
        public final boolean permits(final Set<CryptoPrimitive> primitives, final Key key) {
            // Passes an empty algorithm name and null parameters, leaving the decision to the
            // inherited key checks.
            return this.checkConstraints(primitives, "", key, null);
        }
        
        @Override
        public final boolean permits(final Set<CryptoPrimitive> primitives, final String algorithm, final Key key, final AlgorithmParameters algorithmParameters) {
            if (algorithm == null || algorithm.length() == 0) {
                throw new IllegalArgumentException(PolicyAlgorithmConstraints.stringTable[1]);
            }
            // Unlike the name-only overload, an empty primitive set is not rejected here before
            // delegating.
            return this.checkConstraints(primitives, algorithm, key, algorithmParameters);
        }
        
        // Single-character literals carry an extra mask on their only character.
        private static final char[] xorChars(final String s) {
            // Only one-character input gets this extra XOR; longer strings pass through unchanged,
            // and xorToString is applied in every case afterward.
            final char[] charArray = s.toCharArray();
            if (charArray.length == 1) {
                charArray[0] ^= '$';
            }
            return charArray;
        }
        
        // Decodes an obfuscated string literal by XOR with a repeating five-value key.
        private static final String xorToString(final char[] array) {
            // Works in place on the given array, XORing each character with a value chosen by its
            // index modulo five; a one-character string thus gets two masks on that character.
            for (int j = 0; j < array.length; ++j) {
                char c2;
                switch (j % 5) {
                    case 0: {
                        c2 = 'R';
                        break;
                    }
                    case 1: {
                        c2 = 'Y';
                        break;
                    }
                    case 2: {
                        c2 = 'Z';
                        break;
                    }
                    case 3: {
                        c2 = '>';
                        break;
                    }
                    default: {
                        c2 = '$';
                        break;
                    }
                }
                array[j] = (char)(array[j] ^ c2);
            }
            return new String(array).intern();
        }
        
        private static final String[] sp800131StrictAlgorithms;
        
        private static final String[] sp800131TransitionAlgorithms;
        
        private static final String[] suiteB128Algorithms;
        
        private static final String[] suiteB192Algorithms;
        
        private static final String[] stringTable;
        
        static {
            // Every list must be built before the mode checks below pick one of them.
            stringTable = new String[] { xorToString(xorChars("")), xorToString(xorChars("")) };
            sp800131StrictAlgorithms = new String[] { xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")) };
            sp800131TransitionAlgorithms = new String[] { xorToString(xorChars("")) };
            suiteB128Algorithms = new String[] { xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")) };
            suiteB192Algorithms = new String[] { xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")), xorToString(xorChars("")) };
            // SP 800-131 modes are tested before Suite B modes, so they take precedence: with SP
            // 800-131 mode 2 and Suite B mode 1, the transition list is used. Suite B mode 2
            // applies only when the SP 800-131 mode is neither 1 nor 2.
            if (SecurityLevel.getSp800131Mode() == 1) {
                PolicyAlgorithmConstraints.activeAlgorithms = PolicyAlgorithmConstraints.sp800131StrictAlgorithms;
            }
            else if (SecurityLevel.getSp800131Mode() == 2) {
                PolicyAlgorithmConstraints.activeAlgorithms = PolicyAlgorithmConstraints.sp800131TransitionAlgorithms;
            }
            else if (SecurityLevel.getSuiteBMode() == 1) {
                PolicyAlgorithmConstraints.activeAlgorithms = PolicyAlgorithmConstraints.suiteB128Algorithms;
            }
            else if (SecurityLevel.getSuiteBMode() == 2) {
                PolicyAlgorithmConstraints.activeAlgorithms = PolicyAlgorithmConstraints.suiteB192Algorithms;
            }
            else {
                // An empty array, not null, is used when no mode matches, so the superclass and
                // checkAlgorithm always receive an array.
                PolicyAlgorithmConstraints.activeAlgorithms = new String[0];
            }
        }
    }
}
