package com.mirario.insititute.token.server.federation.domain.remote.vo.response;

import com.mirario.insititute.token.server.federation.domain.remote.Federation;

import java.io.Serializable;

/**
 * The federation the user data service answers a look-up with: every field of the remote Federation.
 */
public class FederationApiLoadResponseData extends Federation implements Serializable {

    /**
     * Fixed at 1 so a recompile of this class alone does not change the serialized form's version.
     */
    private static final long serialVersionUID = 1L;

}
