/*
 * Builds numCodeGuardService from the URL prefix, the shared token store and five sender remotes:
 * SmsSenderRemote, MailSenderRemote, DingtalkSenderRemote, OpenweixinSenderRemote and
 * WorkweixinSenderRemote. Each sender must be available as a bean, or creating this bean fails at
 * startup. The configuration is ordered after guardDomainCoreConfiguration so the token store is
 * registered first.
 */
package com.mirario.insititute.attest.server.guard.domain.configure;

import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStore;
import com.mirario.insititute.attest.server.guard.domain.numcode.NumCodeGuardService;
import com.mirario.insititute.attest.server.remote.domain.agent.DingtalkSenderRemote;
import com.mirario.insititute.attest.server.remote.domain.agent.MailSenderRemote;
import com.mirario.insititute.attest.server.remote.domain.agent.OpenweixinSenderRemote;
import com.mirario.insititute.attest.server.remote.domain.agent.SmsSenderRemote;
import com.mirario.insititute.attest.server.remote.domain.agent.WorkweixinSenderRemote;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

@DependsOn("guardDomainCoreConfiguration")
@Configuration("guardDomainNumCodeConfiguration")
public class GuardDomainNumCodeConfiguration {
    
    @Bean(name="numCodeGuardService")
    public GuardService numCodeGuardService(@Value("${attest-server.prefix:http://localhost:8071/attest}") String attestServerPrefix,
            GuardTokenStore guardTokenStore,
            SmsSenderRemote smsSenderRemote,
            MailSenderRemote mailSenderRemote,
            DingtalkSenderRemote dingtalkSenderRemote,
            OpenweixinSenderRemote openweixinSenderRemote,
            WorkweixinSenderRemote workweixinSenderRemote) {
        
        // The constructor takes the senders by position in this order (sms, mail, dingtalk,
        // openweixin, workweixin); keep this order if any parameter list changes.
        return new NumCodeGuardService(attestServerPrefix, guardTokenStore, smsSenderRemote, mailSenderRemote, dingtalkSenderRemote,
                openweixinSenderRemote, workweixinSenderRemote);
        
    }
    
}
