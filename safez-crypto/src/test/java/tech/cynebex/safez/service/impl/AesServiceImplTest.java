/*
 * Checks that AesServiceImpl round-trips text, including multi-byte UTF-8, and that a plain JCA
 * client using the same wire format can decrypt its output. Also checks that a different key and
 * malformed input never give the text back, and that an empty string passes through.
 */
package tech.cynebex.safez.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import tech.cynebex.safez.exception.SafezException;

class AesServiceImplTest {

    @Test
    void encryptsInWireFormatAndDecryptsUnicode() throws Exception {
        var aes = new AesServiceImpl("pass");
        String text = "str:Grüße 你好 🙂";
        String encrypted = aes.encrypt(text);
        assertNotEquals(encrypted, aes.encrypt(text)); // a new IV each time
        assertEquals(text, aes.decrypt(encrypted));

        // a client that follows the wire format: SHA-256 key, IV before the cipher text, Base64 of both
        byte[] raw = Base64.getDecoder().decode(encrypted);
        // Rebuilds the key and cipher independently of the class under test, so a change to the
        // hashing, the IV placement or the mode breaks this assertion.
        byte[] key = MessageDigest.getInstance("SHA-256").digest("pass".getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CFB/PKCS5PADDING");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(raw, 0, 16));
        assertEquals(text, new String(cipher.doFinal(raw, 16, raw.length - 16), StandardCharsets.UTF_8));
    }

    @Test
    void wrongKeyOrBadInputDoesNotGiveTheTextBack() throws Exception {
        String encrypted = new AesServiceImpl("pass").encrypt("json:{\"secret\":1}");
        var other = new AesServiceImpl("other");
        try {
            // A wrong key may either throw or yield garbage; both are accepted as long as the
            // original text does not come back.
            assertNotEquals("json:{\"secret\":1}", other.decrypt(encrypted));
        } catch (SafezException expected) {
            // a padding failure is the usual answer to a wrong key
        }
        assertThrows(SafezException.class, () -> other.decrypt("not base64 !"));
        assertThrows(SafezException.class, () -> other.decrypt("c2hvcnQ="));
        // Empty input is returned as is rather than treated as bad Base64.
        assertEquals("", other.decrypt(""));
    }
}
