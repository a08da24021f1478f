/*
 * Carries the preferred login method for each kind of client (PC, app and applet), each held as a
 * plain string. The three constants are the configuration keys for those preferences, pairing each
 * key with one field, so entries read by key can be placed into the matching setter.
 */
package com.mirario.insititute.token.server.config.domain.entity.cas.sa;

import java.io.Serializable;

public class PriorityLoginConfig implements Serializable {

	public static final String TOKENSERVER_PRIORITY_PC_WAY = "casServer.priority.pc.way";
	public static final String TOKENSERVER_PRIORITY_APP_WAY = "casServer.priority.app.way";
	public static final String TOKENSERVER_PRIORITY_APPLET_WAY = "casServer.priority.applet.way";

	/**
	 * Fixed so serialized objects stay compatible while the three fields are unchanged.
	 */
	private static final long serialVersionUID = -1324727169662370975L;
	private String priorityPcWay;
	private String priorityAppWay;
	private String priorityAppletWay;
	
	public PriorityLoginConfig() {
		super();
	}

	public void setPriorityPcWay(final String priorityPcWay) {
		this.priorityPcWay = priorityPcWay;
	}

	public String getPriorityPcWay() {
		return priorityPcWay;
	}

	public void setPriorityAppWay(final String priorityAppWay) {
		this.priorityAppWay = priorityAppWay;
	}

	public String getPriorityAppWay() {
		return priorityAppWay;
	}

	public void setPriorityAppletWay(final String priorityAppletWay) {
		this.priorityAppletWay = priorityAppletWay;
	}

	public String getPriorityAppletWay() {
		return priorityAppletWay;
	}

}
