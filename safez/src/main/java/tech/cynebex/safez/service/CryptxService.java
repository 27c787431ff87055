/*
 * Converts a payload to or from its encrypted form according to the given mode.
 */
package tech.cynebex.safez.service;

import tech.cynebex.safez.config.CryptoType;
import tech.cynebex.safez.exception.SafezException;

public interface CryptxService {

    Object encrypt(Object data, CryptoType cryptoType) throws SafezException;

    String decrypt(String input, CryptoType cryptoType) throws SafezException;

}
