/*
 * Wires the crypto layer into Spring: registers the request filter for every URL, supplies the
 * AES-backed CryptoService built from the configured key, and provides one Gson instance shared by
 * the services.
 */
package tech.cynebex.safez.config;

import com.google.gson.Gson;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

import tech.cynebex.safez.exception.SafezException;
import tech.cynebex.safez.filter.CryptoFilter;
import tech.cynebex.safez.service.CryptoService;
import tech.cynebex.safez.service.impl.AesServiceImpl;

@Configuration
public class FilterConfiguration {
    @Bean
    public FilterRegistrationBean<CryptoFilter> myFilter(CryptoFilter cryptoFilter) {
        final var registrationBean = new FilterRegistrationBean<CryptoFilter>();
        registrationBean.setFilter(cryptoFilter);
        registrationBean.addUrlPatterns("/*"); // Specify the URL patterns to which the filter applies
        return registrationBean;
    }

    @Bean
    @Primary
    public CryptoService getCryptoService(PropertyConfig propertyConfig) throws SafezException {
        // Marked primary so this bean is the one injected wherever a CryptoService is needed; a
        // SafezException thrown by the constructor aborts context startup.
        return new AesServiceImpl(propertyConfig.getSaavi());
    }

    @Bean
    public Gson getGson() {
        return new Gson();
    }
}
