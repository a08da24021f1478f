package com.mirario.insititute.jobs.server;

import static org.junit.jupiter.api.Assertions.fail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.server.job.ScheduledJob;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.client.RestTemplate;

import stubs.servers.StubsApplication;

/**
 * Starts the stubs app (random port) and the jobs server as its main() does, once per JVM, against
 * the real MariaDB and RabbitMQ; the schema is created first. The server's runner blocks its thread
 * for good, so it runs on a daemon thread and the context is taken when it has started. Scheduled
 * jobs get a long initial delay: a test runs them through the method the scheduler calls.
 */
abstract class JobsServerTestBase {

	static final String JDBC_URL = "jdbc:mysql://127.0.0.1:3306/test?useSSL=false&allowPublicKeyRetrieval=true";

	/**
	 * Static fields initialize in order. The stubs app must be up before its port, the LDAP port
	 * and JOBS are read.
	 */
	static final ConfigurableApplicationContext STUBS = StubsApplication.start("--server.port=0");

	/**
	 * local.server.port holds the random port that --server.port=0 chose.
	 */
	static final String STUBS_URL = "http://localhost:" + STUBS.getEnvironment().getProperty("local.server.port");

	static final RestTemplate REST = new RestTemplate();

	static final int LDAP_PORT = STUBS.getBean(InMemoryDirectoryServer.class).getListenPort();

	/** Tells this run's messages from those an earlier run left in the durable queues. */
	static final String RUN = Long.toString(System.currentTimeMillis(), 36);

	/** A copy of the DataX stand-in (stubs/datax), whose run logs a test reads. */
	static final Path DATAX_HOME = Paths.get("target", "datax-home").toAbsolutePath();

	/**
	 * This must come after STUBS, STUBS_URL, LDAP_PORT and DATAX_HOME, because start() reads all
	 * of them.
	 */
	static final ConfigurableApplicationContext JOBS = JobsServer.start();

	/**
	 * The portal jobs read the portal's address from classpath:/portal4v/portal-v4.properties: the
	 * copy in test-classes, ahead of the main one, names this run's stubs app.
	 */
	private static void portalAndDataX() {
		try {
			// These relative paths resolve against the working directory, which has to be the
			// module directory.
			Path main = Paths.get("src", "main", "resources", "portal4v", "portal-v4.properties");
			// This is the root of test-classes, which comes ahead of main on the classpath.
			Path test = Paths.get(JobsServerTestBase.class.getResource("/").toURI()).resolve("portal4v/portal-v4.properties");
			Files.createDirectories(test.getParent());
			// Only localhost:8090 is rewritten. The rest of the file is copied as it is.
			Files.write(test, new String(Files.readAllBytes(main), StandardCharsets.UTF_8)
					.replace("localhost:8090", "localhost:" + STUBS.getEnvironment().getProperty("local.server.port")).getBytes(StandardCharsets.UTF_8));
			// Deleting first leaves no run log from an earlier run for DataXJobsTest to read.
			FileSystemUtils.deleteRecursively(DATAX_HOME);
			FileSystemUtils.copyRecursively(Paths.get("..", "stubs", "datax"), DATAX_HOME);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Connection connection() throws SQLException {
		return DriverManager.getConnection(JDBC_URL, "root", "");
	}

	/**
	 * Parameters bind by position starting at 1. A SQLException is rethrown unchecked, with the
	 * statement as its message.
	 */
	static void sql(String sql, Object... params) {
		try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
			statement.execute();
		} catch (SQLException e) {
			throw new IllegalStateException(sql, e);
		}
	}

	/** The rows of a query, each column by its label. */
	static List<Map<String, Object>> rows(String sql, Object... params) {
		try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
			List<Map<String, Object>> rows = new ArrayList<>();
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					Map<String, Object> row = new LinkedHashMap<>();
					// Keys are column labels, so an alias or a concat(...) expression names the
					// key. LinkedHashMap keeps select order, and ids() takes the first value from
					// it.
					for (int column = 1; column <= rs.getMetaData().getColumnCount(); column++) {
						row.put(rs.getMetaData().getColumnLabel(column), rs.getObject(column));
					}
					rows.add(row);
				}
			}
			return rows;
		} catch (SQLException e) {
			throw new IllegalStateException(sql, e);
		}
	}

	/** The first column of a query's rows, as text, sorted and joined by commas. */
	static String ids(String sql) {
		// Sorting makes the result independent of row order. The values are compared as text, so
		// "10" sorts before "9".
		return rows(sql).stream().map(row -> String.valueOf(row.values().iterator().next())).sorted().collect(Collectors.joining(","));
	}

	/** "TRANS_STATUS/PROC_STATUS" of a TRANS row, or null when there is none. */
	static String status(String transTable, String id) {
		List<Map<String, Object>> rows = rows("select TRANS_STATUS, PROC_STATUS from " + transTable + " where ID=?", id);
		// Only the first row is read. Both values are joined as text, for example "4/2".
		return rows.isEmpty() ? null : rows.get(0).get("TRANS_STATUS") + "/" + rows.get(0).get("PROC_STATUS");
	}

	static void await(String what, int seconds, BooleanSupplier condition) {
		// The condition is checked before the first sleep, so one that is already true returns at
		// once. After that it is polled every 200 ms.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** What a stand-in kept: data.items of a GET on the stubs app. */
	static JSONArray stubItems(String path) {
		// This expects the stubs app to answer with {"data":{"items":[...]}}.
		return JSONObject.parseObject(REST.getForObject(STUBS_URL + path, String.class)).getJSONObject("data").getJSONArray("items");
	}

	static JSONObject stubItem(String path, String key, String value) {
		return stubItem(path, item -> value.equals(item.getString(key)));
	}

	static JSONObject stubItem(String path, Predicate<JSONObject> match) {
		// This returns the first match in the order the stubs app lists its items, or null when
		// none matches.
		for (Object item : stubItems(path)) {
			if (match.test((JSONObject) item)) {
				return (JSONObject) item;
			}
		}
		return null;
	}

	static void publish(String exchange, String routingKey, String body) {
		JOBS.getBean(RabbitTemplate.class).convertAndSend(exchange, routingKey, body);
	}

	/** Runs a scheduled job as its scheduler does (on its own thread, the jobs being @Async). */
	static void runScheduled(String beanName) {
		// A test awaits the job's effects instead of assuming the job is done when this returns.
		JOBS.getBean(beanName, ScheduledJob.class).handleScheduled();
	}

	/** Its lambdas run on the server's thread while JobsServerTestBase is still being initialized, so they live here. */
	private static final class JobsServer {

		static ConfigurableApplicationContext start() {
			try (Connection connection = connection()) {
				ScriptUtils.executeSqlScript(connection, new ClassPathResource("db/jobs-schema.sql"));
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
			// no pending change of an earlier run may reach this run's stand-ins
			for (String table : new String[] {"TMP_US_ORGANIZATION", "TMP_US_ACCOUNT", "TMP_GROUP_ORGANIZATION_ACCOUNT"}) {
				// ORIGIN goes before TRANS because deleting ORIGIN rows creates status-3 TRANS
				// rows, which the next delete then clears.
				sql("delete from " + table + "_ORIGIN");
				sql("delete from " + table + "_TRANS");
			}
			sql("delete from TB_B_ORGANIZATION");
			portalAndDataX();
			// pageSize=1 makes each paging loop read one record per page, so every page boundary
			// is crossed.
			List<String> args = new ArrayList<>(List.of("--outside-services.url=" + STUBS_URL,
					"--accountTrans2UserSvcTaskJob.pageSize=1", "--organizationTrans2UserSvcTaskJob.pageSize=1",
					"--accountPoa2TransJob.pageSize=1", "--organizePoa2TransJob.pageSize=1", "--groupOrganizationAccountPoa2TransJob.pageSize=1"));
			for (String job : new String[] {"accountTriggerTransJob", "organizationTriggerTransJob", "groupOrganizationAccountTriggerTransJob",
					"accountPoa2TransJob", "organizePoa2TransJob", "groupOrganizationAccountPoa2TransJob", "accountV4Password2UserSvcJob",
					"accountV4Password2UserSvcJob2", "accountV4Password2UserSvcJobForCdlg", "accountUserSvc2CasServerJob", "accountUserSvc2UserAuthzSvcJob",
					"accountEsb2TransJob", "organizeEsb2TransJob", "groupOrganizationAccountEsb2TransJob", "teacherEsb2TransJob", "studentEsb2TransJob",
					"graduateEsb2TransJob", "pyteacherEsb2TransJob"}) {
				// An hour's delay keeps the scheduler from firing these jobs during the tests,
				// while runScheduled can still fetch and run them.
				args.add("--" + job + ".scheduled.initialDelay=3600000");
				args.add("--" + job + ".enabled=true");
			}
			// the jobs that application.yml leaves off
			for (String job : new String[] {"jobs2OpenldapEventJob", "jobs2NwpuOpenldapEventJob", "jobs2JciOpenldapEventJob",
					"accountUserSvc2JobsSyncPassword", "accountJobsSyncPassword2JciDrCOMEventJob", "accountJobsSyncPassword2QhuKXEventJob",
					"accountJobsSyncPassword2V4EventJob", "accountJobs2Portal4VEventJob", "organizationJobs2Portal4VEventJob"}) {
				args.add("--" + job + ".enabled=true");
			}
			for (String job : new String[] {"jobs2OpenldapEventJob", "jobs2NwpuOpenldapEventJob", "jobs2JciOpenldapEventJob"}) {
				// All three LDAP jobs point at the stubs app's in-memory directory.
				args.add("--" + job + ".openldap.ldapProviderUrl=ldap://localhost:" + LDAP_PORT);
			}
			args.add("--spring.supldap.pl=ldap://localhost:" + LDAP_PORT + "/");
			args.add("--datax.home=" + DATAX_HOME);
			CompletableFuture<ConfigurableApplicationContext> started = new CompletableFuture<>();
			Thread server = new Thread(() -> {
				try {
					new SpringApplicationBuilder(Application.class).web(WebApplicationType.NONE)
							.listeners((ApplicationListener<ApplicationStartedEvent>) event -> started.complete(event.getApplicationContext()))
							.run(args.toArray(new String[0]));
				} catch (Throwable e) {
					// If startup fails, get() fails with the cause instead of waiting out the
					// timeout.
					started.completeExceptionally(e);
				}
			}, "jobs-server");
			// A daemon thread lets the JVM exit even though the runner never returns.
			server.setDaemon(true);
			server.start();
			try {
				// If startup fails or times out, JobsServerTestBase fails to initialize, and so
				// does every test class that extends it.
				return started.get(120, TimeUnit.SECONDS);
			} catch (Exception e) {
				throw new IllegalStateException("jobs server did not start", e);
			}
		}
	}
}
