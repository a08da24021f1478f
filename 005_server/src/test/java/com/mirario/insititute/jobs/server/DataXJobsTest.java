/*
 * Runs both scheduled DataX jobs by bean name, then reads DataX's log files under DATAX_HOME. Both
 * target table names and the mysqlreader to mysqlwriter task line must appear in them, which shows
 * that each job's file reached the launcher.
 */
package com.mirario.insititute.jobs.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The two DataX jobs read their job file and hand it to the DataX launcher (the stand-in). */
class DataXJobsTest extends JobsServerTestBase {

	/**
	 * Joins every regular file under DATAX_HOME/log, including those in subfolders; without a log
	 * folder it gives "", so the assertions fail and print that empty text.
	 */
	private static String runLogs() {
		Path logs = DATAX_HOME.resolve("log");
		if (!Files.isDirectory(logs)) {
			return "";
		}
		try (Stream<Path> files = Files.walk(logs)) {
			return files.filter(Files::isRegularFile).map(file -> {
				try {
					return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}).collect(Collectors.joining("\n"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void bothJobsHandTheirJobFileToDataX() {
		runScheduled("accountUserSvc2CasServerDataXJob");
		runScheduled("accountUserSvc2UserAuthzSvcDataXJob");
		String logs = runLogs();
		assertTrue(logs.contains("TB_CAS_ACCOUNT") && logs.contains("TB_AUTHZ_ACCOUNT"), logs);
		assertTrue(logs.contains("task: mysqlreader -> mysqlwriter"), logs);
	}
}
