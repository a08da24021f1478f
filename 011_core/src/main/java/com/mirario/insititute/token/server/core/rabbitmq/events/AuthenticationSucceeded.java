/*
 * Serializable event payload describing a successful authentication: who signed in, through which
 * agent, from which client (IP, user agent, device, location), when and how, and the account's
 * identity type and organization. Lombok generates the accessors, toString and one constructor
 * that takes every field in declared order.
 */
package com.mirario.insititute.token.server.core.rabbitmq.events;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@ToString
public class AuthenticationSucceeded implements Serializable {

	private static final long serialVersionUID = -353204996087004189L;

    private String userId;
    
    private String username;
    
    private String agentType;
    
    private String agentId;
    
    private Boolean trustAgent;
    
    private String ip;
    
    private String userAgent;
    
    private String deviceId;
    
    private String geoLocation;
    
    private Date authnTime;
    
    private String authnWay;
    
    private String accountName;
    
    private String name;
    
    private String identityTypeCode;
    
    private String identityTypeName;
    
    private String organizationCode;
    
    private String organizationName;
    
}
