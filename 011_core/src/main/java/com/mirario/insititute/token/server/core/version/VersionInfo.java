package com.mirario.insititute.token.server.core.version;

import java.io.Serializable;

/**
 * The token server's name and version, as the front end shows them with the login configs. The
 * version is the one in this jar's manifest (Implementation-Version); it is null when the classes
 * do not run from the built jar.
 */
public class VersionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Built once when the class loads, so the version cannot change while the server runs. The
	 * name is fixed to "token-server".
	 */
	private static final VersionInfo VERSION_INFO = new VersionInfo("token-server", VersionInfo.class.getPackage().getImplementationVersion());

	private final String name;

	private final String version;

	private VersionInfo(String name, String version) {
		this.name = name;
		this.version = version;
	}

	public static VersionInfo versionInfo() {
		return VERSION_INFO;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

}
