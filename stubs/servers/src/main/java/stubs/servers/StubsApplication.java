// Stands in for the outside services the ATTEST, TOKEN and JOBS servers call: starts one small web app on one
// port (default 8090) that serves each stand-in of this package (README lists them), all on in-memory data
// seeded from stubs-data.json.
package stubs.servers;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootApplication
public class StubsApplication {

	/** Starts the stand-ins; settings come from stubs.yml (e.g. pass --server.port=0 for a free port). */
	public static ConfigurableApplicationContext start(String... args) {
		return new SpringApplicationBuilder(StubsApplication.class)
				.properties("spring.config.name=stubs")
				.run(args);
	}

	public static void main(String[] args) {
		start(args);
	}
}
