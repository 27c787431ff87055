/*
 * Encrypts and decrypts strings with AES under one key made by hashing the given string with
 * SHA-256. Each encrypt draws a fresh IV, so equal texts give different outputs. Decrypt reads the
 * IV back from the first 16 bytes of the decoded input and decrypts the rest.
 */
package tech.cynebex.safez.service.impl;

import static tech.cynebex.safez.constants.ApplicationConstants.AES;
import static tech.cynebex.safez.constants.ApplicationConstants.AES_CFB_PKCS_5_PADDING;
import static tech.cynebex.safez.constants.ApplicationConstants.SHA_256;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import tech.cynebex.safez.exception.SafezException;
import tech.cynebex.safez.service.CryptoService;

/**
 * AES in the wire format: Base64 of a random 16-byte IV followed by the cipher text of the UTF-8 text.
 */
public class AesServiceImpl implements CryptoService {

    /**
     * Also the AES block size; decrypt takes the first IV_LENGTH decoded bytes as the IV.
     */
    private static final int IV_LENGTH = 16;

    private final SecretKeySpec secretKey;
    /**
     * Shared across calls and used only to fill each new IV.
     */
    private final SecureRandom secureRandom = new SecureRandom();

    public AesServiceImpl(String saavi) throws SafezException {
        try {
            // SHA-256 always yields 32 bytes, so any input string gives a valid 256-bit AES key.
            byte[] key = MessageDigest.getInstance(SHA_256).digest(saavi.getBytes(StandardCharsets.UTF_8));
            this.secretKey = new SecretKeySpec(key, AES);
        } catch (GeneralSecurityException e) {
            throw new SafezException("Key error: " + e.getMessage(), e);
        }
    }

    @Override
    public String encrypt(String text) throws SafezException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            secureRandom.nextBytes(iv);
            // A new Cipher per call, since Cipher objects keep state and are not thread-safe.
            Cipher cipher = Cipher.getInstance(AES_CFB_PKCS_5_PADDING);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            byte[] cipherText = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // The layout is the IV, then the cipher text: 16 + n bytes, which Base64 turns into
            // the returned text.
            byte[] ivAndCipherText = new byte[IV_LENGTH + cipherText.length];
            System.arraycopy(iv, 0, ivAndCipherText, 0, IV_LENGTH);
            System.arraycopy(cipherText, 0, ivAndCipherText, IV_LENGTH, cipherText.length);
            return Base64.getEncoder().encodeToString(ivAndCipherText);
        } catch (GeneralSecurityException e) {
            throw new SafezException("Encryption error: " + e.getMessage(), e);
        }
    }

    @Override
    public String decrypt(String cipherText) throws SafezException {
        // Skips Base64 and AES so that an empty body stays empty instead of failing.
        if (cipherText.isEmpty()) {
            return cipherText; // a request without a body
        }
        try {
            byte[] ivAndCipherText = Base64.getDecoder().decode(cipherText);
            Cipher cipher = Cipher.getInstance(AES_CFB_PKCS_5_PADDING);
            // Decoding fewer than 16 bytes makes IvParameterSpec throw IllegalArgumentException,
            // which is wrapped below just like bad Base64. For 48 decoded bytes, bytes 0 to 15 are
            // the IV and the other 32 are the cipher text.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(ivAndCipherText, 0, IV_LENGTH));
            byte[] text = cipher.doFinal(ivAndCipherText, IV_LENGTH, ivAndCipherText.length - IV_LENGTH);
            return new String(text, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new SafezException("Decryption error: " + e.getMessage(), e);
        }
    }
}
