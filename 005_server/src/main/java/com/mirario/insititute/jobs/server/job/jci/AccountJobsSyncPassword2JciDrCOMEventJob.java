/*
 * Event job that forwards a password reset to an external HTTP service, created only when its
 * enabling property is "true". doJob reads the account name and plain password from the inherited
 * eventData and hashes the password with MD5Utils. It packs both with fixed codes into a PostVO
 * and posts the Base64 form of its text appended to the configured URL. It logs the reply "E00" as
 * success and any other reply, including null, as failure. triggerJob does nothing, and
 * getTriggerEventListener returns the configured listener name.
 */
package com.mirario.insititute.jobs.server.job.jci;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.server.jci.drcom.HttpClientUtil;
import com.mirario.insititute.jobs.server.jci.drcom.MD5Utils;
import com.mirario.insititute.jobs.server.jci.drcom.PostVO;
import com.mirario.insititute.jobs.server.job.AbstractEventJob;

import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@ConditionalOnProperty(name = "accountJobsSyncPassword2JciDrCOMEventJob.enabled", havingValue = "true", matchIfMissing = false)
@Component
public class AccountJobsSyncPassword2JciDrCOMEventJob extends AbstractEventJob {
    private final static Logger log = LoggerFactory.getLogger(AccountJobsSyncPassword2JciDrCOMEventJob.class);

    /**
     * The default URL ends with "business=", so the encoded payload appended in doJob becomes the
     * value of that query parameter.
     */
    @Value("${accountJobsSyncPassword2JciDrCOMEventJob.writer.url:http://172.30.1.160:8080/DrcomSrv/DrcomServlet?business=}")
    private String url;

    @Value("${accountJobsSyncPassword2JciDrCOMEventJob.writer.num:6003}")
    private String num;

    @Value("${accountJobsSyncPassword2JciDrCOMEventJob.trigger.event.listener:accountJobsSyncPassword2JciDrCOMEventJob}")
    private String triggerEventListener;

    @Override
    public void doJob() {
        log.info("doJob start at {}", System.currentTimeMillis());

        // A null eventData skips all work, and only the start and stop lines are logged.
        if (eventData != null) {
            // eventData carries the plain password, so it is not logged
            log.debug("AccountJobsSyncPassword2JciDrCOMEventJob.doJob.eventData received");

            JSONObject jsonData = JSONObject.parseObject(eventData);
            // The payload must hold an "account" object with "accountName" and a top-level
            // "password". If the account object is absent, jsonAccount is null and the getString
            // call below throws.
            JSONObject jsonAccount = jsonData.getJSONObject("account");
            String password = jsonData.getString("password");

            String accountName = jsonAccount.getString("accountName");
            String accountPwd = MD5Utils.MD5Encode(password,"utf8");

            PostVO vo = new PostVO();
            // apinum and rn are fixed literals, while num comes from configuration.
            vo.setApinum("002");
            vo.setAccount(accountName);
            vo.setPassword(accountPwd);
            vo.setNum(num);
            vo.setRn("201310520117");

            // request payload is Base64 of the GBK-encoded PostVO text, appended to the URL
            String param = vo.toString();
            byte[] bt = Base64.encodeBase64(param.getBytes(Charset.forName("GBK")));
            // Base64 output is ASCII only, so decoding it as GBK gives back the same characters
            // unchanged.
            String encode = new String(bt, Charset.forName("GBK"));

            String resultString = HttpClientUtil.doPost(url+encode);

            // Only an exact "E00" counts as success, and the null check comes first so that a
            // missing reply is logged as a failure instead of throwing.
            if (resultString!=null && resultString.equals("E00")){
                log.info("重置用户[" + vo.getAccount() + "]密码(DrCOM)成功，" + resultString);
            } else {
                log.info("重置用户[" + vo.getAccount() + "]密码(DrCOM)失败，" + resultString);
            }
        }

        log.info("doJob stop at {}", System.currentTimeMillis());
    }

    @Override
    public void triggerJob() {

    }

    @Override
    public String getTriggerEventListener() {
        return triggerEventListener;
    }

}
