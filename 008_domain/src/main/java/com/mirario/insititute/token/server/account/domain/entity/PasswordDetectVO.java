/*
 * Carries the result of a password check, an integer status and an optional warning text, filled
 * by fastjson from the data object that detectPassword receives, matched by property name.
 */
package com.mirario.insititute.token.server.account.domain.entity;

import java.io.Serializable;

public class PasswordDetectVO implements Serializable {

    private static final long serialVersionUID = -997879900841339645L;

    private int passwordStatus;
    private String warning;

    public int getPasswordStatus() {
        return passwordStatus;
    }

    public void setPasswordStatus(int passwordStatus) {
        this.passwordStatus = passwordStatus;
    }

    public String getWarning() {
        return warning;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }

}
