/*
 * Carries the settings decoded from the request token: the mode name, and the error statuses whose
 * bodies are still encrypted.
 */
package tech.cynebex.safez.model;

import java.util.List;

import tech.cynebex.safez.config.CryptoType;

public class SafezArgs {
    private final String cryptoType;

    public CryptoType getEncryptionType() {
        return CryptoType.fromValue(cryptoType);
    }

    /**
     * Null, as when the token omits the list, reads as empty.
     */
    public List<Integer> getEncryptErrorCodes() {
        return encryptErrorCodes == null ? List.of() : encryptErrorCodes;
    }

    private final List<Integer> encryptErrorCodes;

    public SafezArgs(String cryptoType, List<Integer> encryptErrorCodes) {
        this.cryptoType = cryptoType;
        this.encryptErrorCodes = encryptErrorCodes;
    }
}
