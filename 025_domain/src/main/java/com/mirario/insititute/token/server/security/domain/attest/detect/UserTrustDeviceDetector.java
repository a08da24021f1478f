/*
 * Decides whether a login needs MFA by checking whether the login's agent id is among the user's
 * trusted agents, loaded from login history. It returns true when MFA is needed and false when the
 * agent is trusted.
 */
package com.mirario.insititute.token.server.security.domain.attest.detect;

import com.mirario.insititute.token.server.security.domain.login.AccountUsedAgent;
import com.mirario.insititute.token.server.security.domain.login.service.LoginHistoryService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class UserTrustDeviceDetector implements Detector {

    private static final Logger log = LoggerFactory.getLogger(UserTrustDeviceDetector.class);

    @Autowired
    private LoginHistoryService loginHistoryService;

    @Override
    public Boolean detect(String... args) {
        // Argument order is fixed: args[0] is the login agent id and args[1] is the user id.
        String agentId = args[0];
        String userId = args[1];

        List<AccountUsedAgent> accountTrustAgentList = this.loginHistoryService.loadTrustAgent(userId);
        // A user with no trusted agents at all, whether the result is null or empty, is always
        // asked for MFA.
        if (accountTrustAgentList == null || accountTrustAgentList.size() == 0) {
            // Need mfa, when the user has no trusted agent yet
            return true;
        }

        for (AccountUsedAgent accountTrustAgent : accountTrustAgentList) {
            String trustAgent = accountTrustAgent.getAgentId();
            // The comparison is an exact, case-sensitive string match. The first match ends the
            // scan with no MFA.
            if (trustAgent.equals(agentId)) {
                log.warn("UserTrustAgentDetector, userId {} login agentId {}, trustAgent {}. Need NOT mfa.", userId, agentId, trustAgent);
                return false;
            }
        }

        // Reached only after every trusted agent has been compared without a match.
        log.warn("UserTrustAgentDetector, userId {} login agentId {} not matches any trustAgent. Need mfa.", userId, agentId);
        return true;

    }

}
