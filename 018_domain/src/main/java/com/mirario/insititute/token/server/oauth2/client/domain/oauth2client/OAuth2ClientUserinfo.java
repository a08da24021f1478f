/*
 * A serializable holder that pairs a client type with a username; Lombok generates its getters,
 * setters and toString.
 */
package com.mirario.insititute.token.server.oauth2.client.domain.oauth2client;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.util.Assert;

@Getter
@Setter
@ToString
public class OAuth2ClientUserinfo implements Serializable{

	private static final long serialVersionUID = 7364844336856252844L;

    private String clientType;

    private String username;

    public OAuth2ClientUserinfo() {

    }

    /**
     * Assert.notNull throws IllegalArgumentException when either argument is null; the no-argument
     * constructor and the setters skip this check.
     */
    public OAuth2ClientUserinfo(String clientType, String username) {
    	
    	Assert.notNull(clientType, "OAuth2ClientUserinfo's clientType is null");
    	Assert.notNull(username, "OAuth2ClientUserinfo's username is null");
    	
        this.clientType = clientType;
        this.username = username;
    }
}
