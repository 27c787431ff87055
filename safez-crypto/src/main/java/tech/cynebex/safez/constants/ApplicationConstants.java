/*
 * Shared string constants for a token header name and JCA algorithm names.
 */
package tech.cynebex.safez.constants;

public class ApplicationConstants {
    /**
     * Private constructor blocks instantiation.
     */
    private ApplicationConstants() {
    }

    public static final String X_SZ_TOKEN = "x-sz-token";
    public static final String SHA_256 = "SHA-256";
    public static final String AES = "AES";
    public static final String AES_CFB_PKCS_5_PADDING = "AES/CFB/PKCS5PADDING";
}
