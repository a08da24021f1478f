/*
 * Declares the columns each entity inherits: a string primary key of up to 64 characters, the
 * owning company, a logical delete flag, and the account and timestamp for the row's creation,
 * last edit and deletion. Lombok supplies the getters and setters, and no behaviour is attached.
 */
package com.mirario.insititute.jobs.server.common.domain;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;

/**
 * The columns every entity of BaseJpaRepository carries: id, company, logical delete flag and who
 * added, edited and deleted the row when.
 */
@Getter
@Setter
@MappedSuperclass
public abstract class ABaseDomain implements Serializable {

	private static final long serialVersionUID = 5871720389469528383L;

	@Id
	@Column(name = "ID", length = 64)
	private String id;
	@Column(name = "COMPANY_ID", length = 64)
	private String companyId;
	/**
	 * Starts as false on new instances, so a row saved without setting it is not logically
	 * deleted.
	 */
	@Column(name = "DELETED")
	private Boolean deleted = false;
	@Column(name = "ADD_ACCOUNT")
	private String addAccount;
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "ADD_TIME")
	private Date addTime;
	@Column(name = "EDIT_ACCOUNT")
	private String editAccount;
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "EDIT_TIME")
	private Date editTime;
	@Column(name = "DELETE_ACCOUNT")
	private String deleteAccount;
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "DELETE_TIME")
	private Date deleteTime;
}
