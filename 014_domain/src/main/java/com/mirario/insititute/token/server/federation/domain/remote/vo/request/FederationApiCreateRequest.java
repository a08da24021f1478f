/*
 * Create request adding no fields of its own; its data comes from Federation.
 */
package com.mirario.insititute.token.server.federation.domain.remote.vo.request;

import com.mirario.insititute.token.server.federation.domain.remote.Federation;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

/***
 * 创建请求
 */
@Setter
@Getter
public class FederationApiCreateRequest extends Federation implements Serializable {

    /**
     * Explicit ID keeps the serialized form's version stable.
     */
    private static final long serialVersionUID = 6472771497825499225L;

}
