/*
 * Contract for string encryption and decryption, where either operation may fail with
 * SafezException.
 */
package tech.cynebex.safez.service;

import org.springframework.stereotype.Service;

import tech.cynebex.safez.exception.SafezException;

@Service
public interface CryptoService {

    String encrypt(String text) throws SafezException;

    String decrypt(String cipherText) throws SafezException;

}
