/*
 * Decides whether a username login needs MFA by comparing the current device id with the device id
 * of one earlier login from login history. When there is no history, a config flag decides the
 * result. A long gap since the last login is only logged and never changes the result.
 */
package com.mirario.insititute.token.server.security.domain.attest.detect;

import com.mirario.insititute.token.server.config.domain.utils.ConfigUtils;
import com.mirario.insititute.token.server.security.domain.login.AccountLoginHistory;
import com.mirario.insititute.token.server.security.domain.login.service.LoginHistoryService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Check if the user uses the same device to log on as before
 */
public class UsernameLoginDeviceDetector implements Detector {

    private static final Logger log = LoggerFactory.getLogger(UsernameLoginDeviceDetector.class);

    @Autowired
    private LoginHistoryService loginHistoryService;

    @Override
    public Boolean detect(String... args) {
        // args[0] is the username and args[3] is the device id. These positions are shared with
        // the other detectors' argument arrays.
        final String username = args[0];
        final String deviceId = args[3];

        // Only the first entry is compared. Which earlier login counts therefore depends on the
        // order returned by loadByUsernameDeviceId.
        final List<AccountLoginHistory> accountLoginHistories = loginHistoryService.loadByUsernameDeviceId(username);
        if (accountLoginHistories == null || accountLoginHistories.size() == 0) {
            // For a first login, the result comes from tokenServer.config.mfaFirstNeed, which
            // defaults to false (no MFA).
            boolean loginFirstNeedMFA = ConfigUtils.instance().getConfigValue("tokenServer.config.mfaFirstNeed", false);
            log.warn("UsernameLoginDeviceDetector, Username {} login for the first time. Need{} mfa.", username, loginFirstNeedMFA ? "" : " NOT");
            return loginFirstNeedMFA;
        }

        final AccountLoginHistory accountLoginHistory = accountLoginHistories.get(0);

        final long loginTimestamp = accountLoginHistory.getLoginTime().getTime();
        final long nowTimestamp = System.currentTimeMillis();

        // 90 days is 7,776,000,000 ms. The 90L literal keeps the product in long arithmetic, since
        // it exceeds the int range. This branch only logs.
        if ((nowTimestamp - loginTimestamp) > (90L * 24 * 60 * 60 * 1000)) {
            log.warn("Username {} never login in 90 days. Need mfa. (only warn)", username);
        }

        final String prevDeviceId = accountLoginHistory.getDeviceId();
        // If the stored device id is null, it counts as different, so MFA is required.
        if (!deviceId.equals(prevDeviceId)) {
            log.warn("Username {} login at diff device, deviceId {}, prevDeviceId {}. Need mfa.", username, deviceId, prevDeviceId);
            return true;
        } else {
            log.debug("Username {} login at same device, deviceId {}, prevDeviceId {}. Need NOT mfa.", username, deviceId, prevDeviceId);
            return false;
        }

    }

}
