/*
 * Holds a guard token that carries a name, a secure phone value and a send time as plain mutable
 * fields, added to whatever state the abstract base token supplies.
 */
package com.mirario.insititute.attest.server.guard.domain.securephone;

import com.mirario.insititute.attest.server.guard.domain.core.AbstractGuardToken;
import com.mirario.insititute.attest.server.guard.domain.core.GuardToken;

public class SecurePhoneGuardToken extends AbstractGuardToken implements GuardToken {
    private static final long serialVersionUID = -2319468655488009393L;

    private String name;

    private String securePhone;

    /**
     * Stays zero until setSendTimestamp is called, and its unit is whatever callers pass, since
     * nothing here converts it.
     */
    private long sendTimestamp;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSecurePhone() {
        return securePhone;
    }

    public void setSecurePhone(String securePhone) {
        this.securePhone = securePhone;
    }

    public long getSendTimestamp() {
        return sendTimestamp;
    }

    public void setSendTimestamp(long sendTimestamp) {
        this.sendTimestamp = sendTimestamp;
    }

    @Override
    public String toString() {
        // Puts the base class's toString output first, then the three fields, which it reads
        // through their getters.
        return "SecurePhoneGuardToken(super=" + super.toString() + ", name=" + getName() + ", securePhone="
                + getSecurePhone() + ", sendTimestamp=" + getSendTimestamp() + ")";
    }
}
