package tech.cynebex.safez.config;

public enum CryptoType {
    FULL("full"), // whole request is encrypted
    FIELD("field"), // values are encrypted at field level while the keys remain unencrypted
    NONE("none"), // Default crypto type where crypto is disabled
    VALUE("value"); // field value can be encrypted or a whole object

    private final String value;

    CryptoType(String value) {
        this.value = value;
    }

    public static CryptoType fromValue(String value) {
        for (CryptoType cryptoType : CryptoType.values()) {
            if (cryptoType.value.equalsIgnoreCase(value)) {
                return cryptoType;
            }
        }

        throw new IllegalArgumentException("No CryptoType with value: " + value);
    }

}
