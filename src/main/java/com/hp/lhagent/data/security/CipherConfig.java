/*
 * Holds the cipher transformation name for this package, replaceable at runtime.
 */
package com.hp.lhagent.data.security;

class CipherConfig {
    static String algorithm = "RSA/ECB/PKCS1Padding";
}
