/*
 * Binds properties under the safez prefix, so the property safez.saavi fills the key field through
 * the setter; the field stays null when the property is unset.
 */
package tech.cynebex.safez.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties("safez")
public class PropertyConfig {

    private String saavi; // key material handed to the AES crypto service

    public PropertyConfig() {
    }

    public String getSaavi() {
        return saavi;
    }

    public void setSaavi(String saavi) {
        this.saavi = saavi;
    }
}
