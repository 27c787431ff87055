/*
 * Marks the library's Spring configuration and scans every package under tech.cynebex for
 * components.
 */
package tech.cynebex.safez;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan("tech.cynebex.*")
public class SafezConfiguration {
}
