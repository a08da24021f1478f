/*
 * JPA entity for one row of TB_SECURITY_KEY, keyed jointly by username and device id through
 * SecurityKeyId, holding a device's stored public key and a random string. SecurityKeyService
 * creates and updates these rows, and the sign-verify filter reads publicKey and rndString to
 * check request signatures.
 */
package com.mirario.insititute.token.server.security.domain.securitykey.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

@Entity
@Table(name = "TB_SECURITY_KEY")
@IdClass(SecurityKeyId.class)
public class SecurityKey implements Serializable {

    private static final long serialVersionUID = 7384172079791753685L;

    /**
     * Together with deviceId this forms the composite primary key matched by SecurityKeyId, so
     * both must be set before the entity is saved.
     */
    @Id
    @Column(name = "USERNAME")
    private String username;

    @Id
    @Column(name = "DEVICE_ID")
    private String deviceId;

    @Column(name = "PUBLIC_KEY")
    private String publicKey;

    @Column(name = "RND_STRING")
    private String rndString;

    /**
     * No-argument constructor that JPA uses when it loads rows.
     */
    public SecurityKey() {
    }

    public String getUsername() {
        return username;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getRndString() {
        return rndString;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public void setDeviceId(final String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPublicKey(final String publicKey) {
        this.publicKey = publicKey;
    }

    public void setRndString(final String rndString) {
        this.rndString = rndString;
    }

}
