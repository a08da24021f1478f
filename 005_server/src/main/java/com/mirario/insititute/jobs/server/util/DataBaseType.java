package com.mirario.insititute.jobs.server.util;

/**
 * The databases the jobs' SQL is written for (setting datasource.databaseType: mysql8, oracle,
 * dameng, kingbase). The JDBC driver is found from the URL.
 */
public enum DataBaseType {
	/**
	 * Chooses only the SQL dialect; DBUtil connects by the JDBC URL alone.
	 */
	MySql8,
	Oracle,
	Dameng,
	Kingbase
}
