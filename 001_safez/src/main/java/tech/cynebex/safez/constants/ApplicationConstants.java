package tech.cynebex.safez.constants;

public class ApplicationConstants {

    private ApplicationConstants() {
    }

    public static final String X_SZ_TOKEN = "x-sz-token";

}
