/*
 * Base class for scheduled DataX jobs: it holds the install folder injected from datax.home, which
 * is empty when the setting is missing, and reads job files as UTF-8 text for subclasses.
 */
package com.mirario.insititute.jobs.server.job;

import com.mirario.insititute.jobs.server.exception.JobsException;
import com.mirario.insititute.jobs.server.util.DBUtilErrorCode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Value;

/**
 * 基于DataX的定时作业基类: the DataX install's folder comes from the setting datax.home; its job
 * files lie under <datax.home>/job.
 */
public abstract class AbstractDataXJob implements ScheduledJob {

	@Value("${datax.home:}")
	private String dataXHome;

	protected String getDataXHome() {
		return dataXHome;
	}

	/**
	 * A missing or unreadable file is thrown as a JobsException with WRITE_DATA_ERROR, so
	 * subclasses handle no checked exception.
	 */
	protected String readFileContent(String fileName) {
		try {
			return new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw JobsException.asJobsException(DBUtilErrorCode.WRITE_DATA_ERROR, e);
		}
	}
}
