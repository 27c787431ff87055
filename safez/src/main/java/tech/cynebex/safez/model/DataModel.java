/*
 * Holds the ciphertext that Gson writes as the single encryptedData field of a FULL-mode body.
 */
package tech.cynebex.safez.model;

public class DataModel {

    private final String encryptedData;

    public DataModel(String encryptedData) {
        this.encryptedData = encryptedData;
    }

    public String getEncryptedData() {
        return encryptedData;
    }

}
