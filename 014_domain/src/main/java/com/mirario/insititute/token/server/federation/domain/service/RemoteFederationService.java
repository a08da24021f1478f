/*
 * Reads and writes federation records, keyed by federated type plus either a user number or a
 * federated id, and converts between the domain Federation type and the remote client's Federation
 * type. Single-record lookups ask userSaSecurityFederationRemote first and fall back to
 * casServerSaApiFederationRemote only when that returns null and the CAS client is wired. bind
 * writes to the primary client and then also to the CAS client if present. loadByUser reads only
 * from the primary client and merges its item list and WX openid block into one
 * UserFederatedIdWXOpenid.
 */
package com.mirario.insititute.token.server.federation.domain.service;

import com.mirario.insititute.token.server.federation.domain.entity.Federation;
import com.mirario.insititute.token.server.federation.domain.entity.UserFederatedIdWXOpenid;
import com.mirario.insititute.token.server.federation.domain.remote.CasServerSaApiFederationRemote;
import com.mirario.insititute.token.server.federation.domain.remote.FederationWXOpenid;
import com.mirario.insititute.token.server.federation.domain.remote.UserSaSecurityFederationRemote;
import com.mirario.insititute.token.server.federation.domain.remote.vo.response.FederationApiListResponseData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class RemoteFederationService implements FederationManager, FederationRetriever {
	private final static Logger log = LoggerFactory.getLogger(RemoteFederationService.class);

	@Autowired
	private UserSaSecurityFederationRemote userSaSecurityFederationRemote;
	
	/**
	 * Every use of this field is null-checked; when it is absent, lookups depend on the primary
	 * client alone and bind writes once.
	 */
	@Autowired(required=false) // 有可能不配置
	private CasServerSaApiFederationRemote casServerSaApiFederationRemote;

	@Override
	public Federation loadByFederatedTypeUser(String federatedType, String userNo) {
		log.debug("load federation by federatedType, userNo [{}, {}] from [{}]", federatedType, userNo, userSaSecurityFederationRemote);
		
		com.mirario.insititute.token.server.federation.domain.remote.Federation remoteFederation = userSaSecurityFederationRemote.loadByFederatedTypeUser(federatedType, userNo);
		
		// The fallback runs only on a null primary result, so a record found by the primary client
		// wins even if the CAS client holds a different one.
		if (casServerSaApiFederationRemote != null) {
			if (remoteFederation == null) {
				remoteFederation = casServerSaApiFederationRemote.loadByFederatedTypeUser(federatedType, userNo);
			}
		}
		
		// Null means neither source had a match, and callers must handle it.
		if (remoteFederation == null) {
			return null;
		}
		
		// Field-by-field copy into the domain type; wxType and openid on the remote object are not
		// carried over.
		Federation federation = new Federation();
		
		federation.setId(remoteFederation.getId());
		federation.setUserNo(remoteFederation.getUserNo());
		federation.setUserId(remoteFederation.getUserId());
		federation.setFederatedType(remoteFederation.getFederatedType());
		federation.setFederatedId(remoteFederation.getFederatedId());
		federation.setFederatedInfo(remoteFederation.getFederatedInfo());
		federation.setFederatedLogo(remoteFederation.getFederatedLogo());
		
		return federation;
	}

	@Override
	public void bind(Federation federation, String wxType, String openid) {
		log.debug("bind federation [{}], wxType [{}], openid [{}] to [{}]", federation, wxType, openid, userSaSecurityFederationRemote);
		
		// The id is left unset on the outgoing object, unlike the load methods, which copy it.
		com.mirario.insititute.token.server.federation.domain.remote.Federation remoteFederation = new com.mirario.insititute.token.server.federation.domain.remote.Federation();
		
		remoteFederation.setUserNo(federation.getUserNo());
		remoteFederation.setUserId(federation.getUserId());
		remoteFederation.setFederatedType(federation.getFederatedType());
		remoteFederation.setFederatedId(federation.getFederatedId());
		remoteFederation.setFederatedInfo(federation.getFederatedInfo());
		remoteFederation.setFederatedLogo(federation.getFederatedLogo());

		// wxType and openid are applied only as a pair: a non-null wxType with a null openid binds
		// without either value.
		if (wxType != null && openid != null) {
			remoteFederation.setWxType(wxType);
			remoteFederation.setOpenid(openid);
		}
		
		// The primary write comes first; if it throws, the CAS write is never reached.
		userSaSecurityFederationRemote.bind(remoteFederation);
		if (casServerSaApiFederationRemote != null) {
			casServerSaApiFederationRemote.bind(remoteFederation);
		}
	}

	@Override
	public Federation loadByFederatedTypeId(String federatedType, String federatedId) {
		log.debug("load federation by federatedType, federatedId [{}, {}] from [{}]", federatedType, federatedId, userSaSecurityFederationRemote);
		
		com.mirario.insititute.token.server.federation.domain.remote.Federation remoteFederation = userSaSecurityFederationRemote.loadByFederatedTypeId(federatedType, federatedId);
		
		if (casServerSaApiFederationRemote != null) {
			if (remoteFederation == null) {
				remoteFederation = casServerSaApiFederationRemote.loadByFederatedTypeId(federatedType, federatedId);
			}
		}

		if (remoteFederation == null) {
			return null;
		}
		
		Federation federation = new Federation();
		
		federation.setId(remoteFederation.getId());
		federation.setUserNo(remoteFederation.getUserNo());
		federation.setUserId(remoteFederation.getUserId());
		federation.setFederatedType(remoteFederation.getFederatedType());
		federation.setFederatedId(remoteFederation.getFederatedId());
		federation.setFederatedInfo(remoteFederation.getFederatedInfo());
		federation.setFederatedLogo(remoteFederation.getFederatedLogo());
		
		return federation;
	}

	@Override
	public UserFederatedIdWXOpenid loadByUser(String userNo) {
		// Unlike the single-record lookups, there is no CAS fallback here.
		FederationApiListResponseData federationApiListResponseData = userSaSecurityFederationRemote.loadByUser(userNo);
		
		if (federationApiListResponseData != null) {
			UserFederatedIdWXOpenid userFederatedIdWXOpenid = new UserFederatedIdWXOpenid();

			// userId is overwritten on each item, so the last item's value remains. Types match
			// case-sensitively, and unknown types are skipped. If two items share a type, e.g. two
			// "qq" entries, the later federatedId is kept.
			for (com.mirario.insititute.token.server.federation.domain.remote.Federation remoteFederation : federationApiListResponseData.getItems()) {
				String userId = remoteFederation.getUserId();
				String federatedId = remoteFederation.getFederatedId();
				
				userFederatedIdWXOpenid.setUserId(userId);
				
				if ("qq".equals(remoteFederation.getFederatedType())) {
					userFederatedIdWXOpenid.setQqFederatedId(federatedId);
				} else if ("openweixin".equals(remoteFederation.getFederatedType())) {
					userFederatedIdWXOpenid.setOpenweixinFederatedId(federatedId);
				} else if ("workweixin".equals(remoteFederation.getFederatedType())) {
					userFederatedIdWXOpenid.setWorkweixinFederatedId(federatedId);
				} else if ("alipay".equals(remoteFederation.getFederatedType())) {
					userFederatedIdWXOpenid.setAlipayFederatedId(federatedId);
				} else if ("dingtalk".equals(remoteFederation.getFederatedType())) {
					userFederatedIdWXOpenid.setDingtalkFederatedId(federatedId);
				}
			}

			// WX openids come from this separate block, not from the items, and stay unset when
			// the block is null.
			FederationWXOpenid remoteFederationWXOpenid = federationApiListResponseData.getFederationWXOpenid();
			if (remoteFederationWXOpenid != null) {
				userFederatedIdWXOpenid.setWxWebsiteAppOpenid(remoteFederationWXOpenid.getWebsiteAppOpenid());
				userFederatedIdWXOpenid.setWxMobileAppOpenid(remoteFederationWXOpenid.getMobileAppOpenid());
				userFederatedIdWXOpenid.setWxWxampOpenid(remoteFederationWXOpenid.getWxampOpenid());
				userFederatedIdWXOpenid.setWxMpOpenid(remoteFederationWXOpenid.getMpOpenid());
			}
			
			return userFederatedIdWXOpenid;
		}
		
		// A null response gives null rather than an empty result object.
		return null;
	}

}
