package in.aldenor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Spring Boot entry point. Component scanning starts from this package, so in.aldenor.service is
 * included.
 */
@SpringBootApplication
public class SpringBootConsoleApplication {

	public static void main(String[] args) {
		SpringApplication.run(SpringBootConsoleApplication.class, args);
	}
}
