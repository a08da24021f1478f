/*
 * Decides whether a username login needs MFA by comparing the city of the current remote IP with
 * the city of the IP from one earlier login. Cities come from IPAddrRemote lookups. When there is
 * no history, a config flag decides the result. If either city cannot be resolved, the method asks
 * for MFA. A long gap since the last login is only logged.
 */
package com.mirario.insititute.token.server.security.domain.attest.detect;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.config.domain.utils.ConfigUtils;
import com.mirario.insititute.token.server.security.domain.ipaddr.IPAddrRemote;
import com.mirario.insititute.token.server.security.domain.login.AccountLoginHistory;
import com.mirario.insititute.token.server.security.domain.login.service.LoginHistoryService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Check if the user uses the same ip to log on as before
 */
public class UsernameLoginIpDetector implements Detector {

    private static final Logger log = LoggerFactory.getLogger(UsernameLoginIpDetector.class);

    @Autowired
    private LoginHistoryService loginHistoryService;

    @Autowired
    private IPAddrRemote ipaddrRemote;

    @Override
    public Boolean detect(String... args) {
        // args[0] is the username and args[1] is the remote IP. The positions match the other
        // detectors' argument arrays.
        final String username = args[0];
        final String remoteIp = args[1];
        final String userAgent = args[2];

        // Only the first history entry is used, so the order returned by loadByUsernameRemoteIp
        // decides which previous IP is compared.
        final List<AccountLoginHistory> accountLoginHistories = loginHistoryService.loadByUsernameRemoteIp(username);
        if (accountLoginHistories == null || accountLoginHistories.size() == 0) {
            // For a first login, the result comes from tokenServer.config.mfaFirstNeed, which
            // defaults to false.
            boolean loginFirstNeedMFA = ConfigUtils.instance().getConfigValue("tokenServer.config.mfaFirstNeed", false);
            log.warn("UsernameLoginIpDetector, Username {} login for the first time. Need{} mfa.", username, loginFirstNeedMFA ? "" : " NOT");
            return loginFirstNeedMFA;
        }

        final AccountLoginHistory accountLoginHistory = accountLoginHistories.get(0);

        final long loginTimestamp = accountLoginHistory.getLoginTime().getTime();
        final long nowTimestamp = System.currentTimeMillis();

        // 90 days is 7,776,000,000 ms, computed in long arithmetic. Exceeding it only produces a
        // warning.
        if ((nowTimestamp - loginTimestamp) > (90L * 24 * 60 * 60 * 1000)) {
            log.warn("UsernameLoginIpDetector, Username {} never login in 90 days. Need mfa. (only warn)", username);
        }

        // Both cities stay null when a lookup returns null or has no "city" field. Either null
        // leads to the MFA branch at the end.
        String currCity = null;
        String prevCity = null;

        // 获取源地址 IP 对应城市
        JSONObject currIpArea = ipaddrRemote.find(remoteIp);
        if (currIpArea != null) {
            // An address that the lookup reports as internal network is mapped to that marker
            // value instead of a city. Two internal-network logins therefore compare as equal.
            if ("本地局域网".equals(currIpArea.getString("country"))) {
                log.info("UsernameLoginIpDetector, Username {} login at internal network", username);
                currCity = "本地局域网";
            } else {
                currCity = currIpArea.getString("city");
            }
        }

        final String prevRemoteIp = accountLoginHistory.getRemoteIp();
        // 获取源历史地址 IP 对应城市
        if (prevRemoteIp != null && !prevRemoteIp.isEmpty()) {
            JSONObject prevIpArea = ipaddrRemote.find(prevRemoteIp);
            if (prevIpArea != null) {
                if ("本地局域网".equals(prevIpArea.getString("country"))) {
                    prevCity = "本地局域网";
                } else {
                    prevCity = prevIpArea.getString("city");
                }
            }
        }

        // Cities are compared, not IPs. For example, two different IPs that both resolve to the
        // same city give false (no MFA), while the same user moving to another city gives true.
        if (currCity != null && prevCity != null) {
            if (!currCity.equals(prevCity)) {
                log.warn("UsernameLoginIpDetector, Username {} login at diff city, remoteIp {}, prevRemoteIp {}, currCity {}, prevCity {}. Need mfa.",
                        username, remoteIp, prevRemoteIp, currCity, prevCity);
                return true;
            } else {
                log.debug("UsernameLoginIpDetector, Username {} login at same city, remoteIp {}, prevRemoteIp {}, currCity {}, prevCity {}. Need NOT mfa.",
                        username, remoteIp, prevRemoteIp, currCity, prevCity);
                return false;
            }
        } else {
            // An unresolved city on either side is treated as a risk, so the method asks for MFA.
            log.error("UsernameLoginIpDetector, Username {} login at unknown city, remoteIp {}, prevRemoteIp {}.", username, remoteIp, prevRemoteIp);
            return true;
        }

    }

}
