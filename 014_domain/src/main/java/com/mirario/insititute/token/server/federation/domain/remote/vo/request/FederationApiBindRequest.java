/*
 * Holds a bind request as six string fields, each with a Lombok getter and setter; nothing here
 * validates or defaults them.
 */
package com.mirario.insititute.token.server.federation.domain.remote.vo.request;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

/***
 * 绑定请求
 */
@Setter
@Getter
public class FederationApiBindRequest implements Serializable {

    /**
     * Fixed explicitly so the serialization ID does not depend on a computed default.
     */
    private static final long serialVersionUID = -1091764097240474966L;

    private String userNo;

    private String federatedType;

    private String federatedId;

    private String federatedInfo;

    private String wxType;

    private String openid;

}
