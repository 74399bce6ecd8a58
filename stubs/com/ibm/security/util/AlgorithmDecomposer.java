/*
 * Stand-in for the platform's algorithm name decomposer, which no registry
 * serves: splits a name at "/", "with" and "and", and gives each SHA-n
 * digest under both of its spellings.
 */
package com.ibm.security.util;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlgorithmDecomposer {

    private static final Pattern SHA = Pattern.compile("SHA-?(\\d+)");

    public Set<String> decompose(String algorithm) {
        Set<String> parts = new HashSet<String>();
        if (algorithm == null) {
            return parts;
        }
        for (String part : algorithm.split("/|with|and")) {
            if (part.isEmpty()) {
                continue;
            }
            parts.add(part);
            Matcher sha = SHA.matcher(part);
            if (sha.matches()) {
                parts.add("SHA" + sha.group(1));
                parts.add("SHA-" + sha.group(1));
            }
        }
        return parts;
    }
}
