/*
 * Decides whether a username login needs MFA by checking whether the current device appears in
 * login history within a window of days passed by the caller. History entries are walked in the
 * order returned by loadByUsernameDeviceId. The walk stops at the first entry older than the
 * window (MFA) or the first entry with the same device (no MFA). When there is no history, a
 * config flag decides the result. A window of zero or less always requires MFA.
 */
package com.mirario.insititute.token.server.security.domain.attest.detect;

import com.mirario.insititute.token.server.config.domain.utils.ConfigUtils;
import com.mirario.insititute.token.server.security.domain.login.AccountLoginHistory;
import com.mirario.insititute.token.server.security.domain.login.service.LoginHistoryService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class UsernameRecentDeviceDetector implements Detector {

    private static final Logger log = LoggerFactory.getLogger(UsernameRecentDeviceDetector.class);

    @Autowired
    private LoginHistoryService loginHistoryService;

    /**
     * True when the timestamp is more than xDays before now. The 24L factor forces long
     * arithmetic: 30 days is 2,592,000,000 ms, which would overflow int.
     */
    private boolean isXDaysBefore(int xDays, long timestamp) {
        long nowTimestamp = System.currentTimeMillis();
        return (nowTimestamp - timestamp) > (xDays * 24L * 60 * 60 * 1000);
    }

    @Override
    public Boolean detect(String... args) {
        // args[0] is the username, args[3] is the device id, and args[4] is the window length in
        // days as a decimal string.
        final String username = args[0];
        final String deviceId = args[3];
        final String recentDeviceSilenceInDays = args[4];

        final List<AccountLoginHistory> accountLoginHistories = loginHistoryService.loadByUsernameDeviceId(username);
        if (accountLoginHistories == null || accountLoginHistories.size() == 0) {
            // For a first login, the result comes from tokenServer.config.mfaFirstNeed, which
            // defaults to false.
            boolean loginFirstNeedMFA = ConfigUtils.instance().getConfigValue("tokenServer.config.mfaFirstNeed", false);
            log.warn("UsernameRecentDeviceDetector, Username {} login for the first time. Need{} mfa.", username, loginFirstNeedMFA ? "" : " NOT");
            return loginFirstNeedMFA;
        }

        // A null or non-numeric window string throws NumberFormatException out of detect. This
        // happens only when history exists, because the empty-history case returns before this
        // line.
        int intRecentDeviceSilenceInDays = Integer.valueOf(recentDeviceSilenceInDays);
        if (intRecentDeviceSilenceInDays > 0) {

            // Example with a 7-day window and entries [device A 2 days ago, device B 10 days ago].
            // For current device B, the first entry is recent but does not match. The second entry
            // is older than 7 days, so the method returns true before B is matched.
            for (AccountLoginHistory accountLoginHistory : accountLoginHistories) {
                // The age check comes before the device match, so an old entry with the same
                // device still ends the scan with MFA.
                if (isXDaysBefore(intRecentDeviceSilenceInDays, accountLoginHistory.getLoginTime().getTime())) {
                    log.warn("UsernameRecentDeviceDetector, Username {} login deviceId {} never used within {} days. Need mfa.", username, deviceId, intRecentDeviceSilenceInDays);
                    return true;
                }

                String prevDeviceId = accountLoginHistory.getDeviceId();
                if (prevDeviceId.equals(deviceId)) {
                    log.warn("UsernameRecentDeviceDetector, Username {} login at recent time {}, deviceId {}, prevDeviceId {}. Need NOT mfa.",
                            username, accountLoginHistory.getLoginTime().getTime(), deviceId, prevDeviceId);
                    return false;
                }

            }

            // Every entry was within the window, but none used this device.
            log.warn("UsernameRecentDeviceDetector, Username {} login deviceId {} never used within {} days. Need mfa.", username, deviceId, intRecentDeviceSilenceInDays);
            return true;
        }

        // Reached when the window is zero or negative, so every login with history requires MFA.
        log.warn("UsernameRecentDeviceDetector, Username {} login deviceId {} never used within {} days. Need mfa.", username, deviceId, intRecentDeviceSilenceInDays);
        return true;

    }

}
