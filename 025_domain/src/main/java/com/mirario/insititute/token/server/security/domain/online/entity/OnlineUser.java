package com.mirario.insititute.token.server.security.domain.online.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.GenericGenerator;

/**
 * One login session of a user on a device, with the id token issued to it. It is online while
 * logoutTime is null; a kickout also sets kickoutTime.
 */
@Getter
@Setter
@ToString(exclude = "idToken")
@Entity
@Table(name = "TB_ONLINE_USER")
public class OnlineUser implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(generator = "uuid2")
	@GenericGenerator(name = "uuid2", strategy = "uuid2")
	@Column(name = "ID")
	private String id;

	@Column(name = "USERNAME")
	private String username;

	@Column(name = "DEVICE_ID")
	private String deviceId;

	/** The push client id of the device at the message centre. */
	@Column(name = "CLIENT_ID")
	private String clientId;

	/**
	 * Excluded from toString, so logging a session does not print the token.
	 */
	@Column(name = "ID_TOKEN")
	private String idToken;

	@Column(name = "IP")
	private String ip;

	@Column(name = "USER_AGENT")
	private String userAgent;

	@Column(name = "LOGIN_TIME")
	private Date loginTime;

	@Column(name = "LOGOUT_TIME")
	private Date logoutTime;

	@Column(name = "KICKOUT_TIME")
	private Date kickoutTime;

}
