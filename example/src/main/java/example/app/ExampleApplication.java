/*
 * Starts a Spring Boot web app that imports SafezConfiguration and exposes POST /echo, which
 * returns whatever JSON body Spring parsed, so the request and response filtering around it can be
 * tried by hand.
 */
package example.app;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import tech.cynebex.safez.SafezConfiguration;

@SpringBootApplication
@Import(SafezConfiguration.class)
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @PostMapping("/echo")
    public Object echo(@RequestBody Object body) {
        return body;
    }
}
