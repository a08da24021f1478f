/*
 * Spring service that stores and reads one SecurityKey per (username, deviceId) pair through
 * SecurityKeyRepository. saveOrUpdateKey registers a device's public key and issues a new random
 * string on every call; the sign-verify filter later appends that string as the sign key. The two
 * load methods return the stored row or its public key, or null when no row exists.
 */
package com.mirario.insititute.token.server.security.domain.securitykey.service;

import com.mirario.insititute.token.server.core.utils.RandomValueStringGenerator;
import com.mirario.insititute.token.server.security.domain.securitykey.entity.SecurityKey;
import com.mirario.insititute.token.server.security.domain.securitykey.entity.SecurityKeyId;
import com.mirario.insititute.token.server.security.domain.securitykey.repository.SecurityKeyRepository;
import com.mirario.insititute.token.server.security.domain.utils.CertUtil;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SecurityKeyService {

    /**
     * When true, face requests must be signed with the random sign key and the bare signature is
     * not tried. It is false when the property is absent.
     */
    @Value("${token-server.securityKey.forceVerifySignkey:false}")
    private boolean forceVerifySignkey = false;

    @Autowired
    private SecurityKeyRepository securityKeyRepository;

    private RandomValueStringGenerator randomValueStringGenerator = new RandomValueStringGenerator(32);

    public boolean forceVerifySignkey() {
        return forceVerifySignkey;
    }

    /**
     * Upserts by composite key. An existing row keeps its identity but gets a new key and a new
     * random string, so a string issued earlier stops verifying after re-registration.
     */
    public SecurityKey saveOrUpdateKey(String username, String deviceId, String publicKeyPem) {

        SecurityKeyId securityKeyId = new SecurityKeyId(username, deviceId);
        SecurityKey securityKey = null;
        Optional<SecurityKey> securityKeyOptional = securityKeyRepository.findById(securityKeyId);

        if (securityKeyOptional.isPresent()) {
            securityKey = securityKeyOptional.get();
        }

        if (securityKey == null) {

            securityKey = new SecurityKey();
            securityKey.setUsername(username);
            securityKey.setDeviceId(deviceId);

        }

        String rndString = randomValueStringGenerator.generate();

        // Stored in the form CertUtil produces from the PEM text, which the filter later passes to
        // RSAUtils.getPublicKey.
        securityKey.setPublicKey(CertUtil.publicKeyPemToPlain(publicKeyPem));
        securityKey.setRndString(rndString);

        // Flushes immediately, so the new values are written within this call rather than at
        // transaction end.
        securityKeyRepository.saveAndFlush(securityKey);

        return securityKey;

    }

    public String loadPublicKeyPem(String username, String deviceId) {

        SecurityKeyId securityKeyId = new SecurityKeyId(username, deviceId);

        Optional<SecurityKey> securityKeyOptional = securityKeyRepository.findById(securityKeyId);

        if (securityKeyOptional.isPresent()) {

            SecurityKey securityKey = securityKeyOptional.get();
            return securityKey.getPublicKey();

        }

        return null;

    }

    public SecurityKey loadSecurityKey(String username, String deviceId) {

        SecurityKeyId securityKeyId = new SecurityKeyId(username, deviceId);

        Optional<SecurityKey> securityKeyOptional = securityKeyRepository.findById(securityKeyId);

        if (securityKeyOptional.isPresent()) {

            return securityKeyOptional.get();

        }

        return null;

    }

}
