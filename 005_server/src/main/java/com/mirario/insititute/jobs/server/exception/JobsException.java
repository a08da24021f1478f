package com.mirario.insititute.jobs.server.exception;

/**
 * A failure of a job's data access, with the ErrorCode that says which kind.
 */
public class JobsException extends RuntimeException {

	private static final long serialVersionUID = 6410530853958102394L;

	public JobsException(ErrorCode errorCode, String message, Throwable cause) {
		// With a DBUtilErrorCode the message reads "Code:[DBUtil-01], Description:[数据库连接失败] - "
		// followed by the message.
		super(errorCode.toString() + " - " + message, cause);
	}

	/** The cause itself when it already is a JobsException, else a new one wrapping it. */
	public static JobsException asJobsException(ErrorCode errorCode, Throwable cause) {
		// Avoids wrapping one JobsException in another, so the first error code survives.
		if (cause instanceof JobsException) {
			return (JobsException) cause;
		}
		return new JobsException(errorCode, String.valueOf(cause), cause);
	}
}
