package com.mirario.insititute.jobs.server.util;

import com.mirario.insititute.jobs.server.exception.JobsException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a DataX job through the DataX install at dataXHome, as its own launcher does:
 * "python3 <dataXHome>/bin/datax.py <job file>", with the job JSON in a temporary file. The
 * launcher's output goes to the log; a launcher that fails or exits non-zero is a JobsException.
 */
public class DataXUtil {

	private static final Logger log = LoggerFactory.getLogger(DataXUtil.class);

	public static void startDataXJob(String dataXHome, String jobJson) {
		Path jobFile = null;
		try {
			jobFile = Files.createTempFile("datax-job-", ".json");
			Files.write(jobFile, jobJson.getBytes(StandardCharsets.UTF_8));
			// python3 must be on the PATH. The arguments are passed as a list, so spaces in the
			// paths need no quoting.
			Process process = new ProcessBuilder("python3", dataXHome + File.separator + "bin" + File.separator + "datax.py", jobFile.toString())
					.redirectErrorStream(true).start();
			// Drains the merged output before waitFor; a full pipe buffer would otherwise stall
			// datax.py.
			try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = out.readLine()) != null) {
					log.info("datax: {}", line);
				}
			}
			int exitCode = process.waitFor();
			// A non-zero exit is turned into an exception here and then wrapped as
			// WRITE_DATA_ERROR below.
			if (exitCode != 0) {
				throw new IllegalStateException("datax.py exited with " + exitCode);
			}
		} catch (Exception e) {
			throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
		} finally {
			if (jobFile != null) {
				// The temporary job file is deleted after success and after failure.
				jobFile.toFile().delete();
			}
		}
	}
}
