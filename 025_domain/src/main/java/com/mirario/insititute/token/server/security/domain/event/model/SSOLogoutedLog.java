/*
 * Holds the time of an SSO logout and the ticketGrantingTicketId it concerns; unlike the other
 * logs here, Lombok also generates setters, so both fields can change after construction.
 */
package com.mirario.insititute.token.server.security.domain.event.model;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
public class SSOLogoutedLog implements Serializable {

	private static final long serialVersionUID = -5306543912551769619L;

	private Date logoutTime;
	private String ticketGrantingTicketId;

	public SSOLogoutedLog(final Date logoutTime, final String ticketGrantingTicketId) {
		this.logoutTime = logoutTime;
		this.ticketGrantingTicketId = ticketGrantingTicketId;
	}
}
