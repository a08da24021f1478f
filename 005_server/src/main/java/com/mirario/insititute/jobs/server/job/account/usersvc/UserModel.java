/*
 * Declares no fields beyond its serial version, so Lombok generates no accessors and toString
 * shows only the class name.
 */
package com.mirario.insititute.jobs.server.job.account.usersvc;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class UserModel implements Serializable {

    private static final long serialVersionUID = 5537964684674934817L;
}
