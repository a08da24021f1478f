/*
 * Runs a one-time code check by SMS, storing each attempt as a SecurePhoneGuardToken in the
 * GuardTokenStore, keyed by the gid that init returns. The expected order is init, then send to
 * text the code to the token's phone number, then valid with the code the user typed, and last
 * verify, which returns the result and drops the token. status and cancel may be called at any
 * point before verify. No attempt data lives in the service itself; every call reloads the token
 * and saves it again after a change.
 */
package com.mirario.insititute.attest.server.guard.domain.securephone;

import com.mirario.insititute.attest.server.guard.domain.core.AbstractGuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStatus;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStore;
import com.mirario.insititute.attest.server.guard.domain.core.utils.SendFrequenceUtil;
import com.mirario.insititute.attest.server.guard.domain.core.utils.TemplateUtil;
import com.mirario.insititute.attest.server.remote.domain.agent.SmsSenderRemote;
import com.mirario.insititute.attest.server.remote.domain.config.utils.ConfigUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * <p>
 * 功能描述：安全手机号令牌服务实现；
 */
public class SecurePhoneGuardService extends AbstractGuardService implements GuardService {

  private static final Logger log = LoggerFactory.getLogger(SecurePhoneGuardService.class);

  /**
   * SMS gateway called only from send; a null return from sendSms means the text was not
   * delivered.
   */
  private final SmsSenderRemote smsSenderRemote;

  // 短信模板
  @Value("${attest-server.securephone.sms.textTemplate:【{prefix}】{name}：您正在进行验证身份，验证码为{code}，有效期5分钟，请尽快完成验证。}")
  private String securePhoneSmsTextTemplate;

  // 短信发送人
  @Value("${attest-server.securephone.sms.from:认证服务}")
  private String securePhoneSmsFrom;

  public SecurePhoneGuardService(String attestServerPrefix,
                                 GuardTokenStore guardTokenStore,
                                 SmsSenderRemote smsSenderRemote) {
    super(attestServerPrefix, guardTokenStore);
    this.smsSenderRemote = smsSenderRemote;
  }

  @Override
  public String init(String username,
                     String state,
                     Map<String, Object> claims) {
    SecurePhoneGuardToken guardToken = new SecurePhoneGuardToken();
    guardToken.init(username, state, claims);
    log.debug("init SecurePhoneGuardToken is {}", guardToken);
    this.store(guardToken);
    return guardToken.getGid();
  }

  /**
   * A null result means the SMS went out or that no token was found for the gid; any other string
   * is the reason for refusing, and nothing is saved on those paths.
   */
  @Override
  public String send(String gid) {
    SecurePhoneGuardToken guardToken = this.load(gid, SecurePhoneGuardToken.class);
    if (guardToken == null) {
      return null;
    }

    String username = guardToken.getUsername();
    String name = guardToken.getName();
    String securePhone = guardToken.getSecurePhone();
    if (StringUtils.isBlank(securePhone)) {
      return "发送手机号为空，发送失败";
    }

    // 防止发太频繁
    if (!SendFrequenceUtil.valid(securePhone)) {
      log.warn("发送过频，手机号[{}]", securePhone);
      return "发送太频繁，发送失败";
    }

    // 防止发太频繁，发送间隔短于五十五秒则直接返回忽略发送
    long now = System.currentTimeMillis();
    long sendTimestamp = guardToken.getSendTimestamp();
    // Example: a previous send at 200000 ms and now at 240000 ms gives 40000, under 55000, so the
    // request is refused until 255000 ms.
    if (now - sendTimestamp < 55000) {
      log.warn("发送间隔过短，手机号[{}]", securePhone);
      return "发送间隔时间过短，发送失败";
    }

    Map<String, String> smsTplParams = new HashMap<>();
    smsTplParams.put("operation", "验证身份");
    smsTplParams.put("prefix", this.securePhoneSmsFrom);
    smsTplParams.put("name", name);
    smsTplParams.put("code", guardToken.getCode());
    smsTplParams.put("username", username);
    // A configured attestServer.config.sms.textTemplate replaces the injected default;
    // placeholders with no entry in smsTplParams are left to TemplateUtil.
    String textTemplate = ConfigUtils.instance().getConfigValue("attestServer.config.sms.textTemplate", this.securePhoneSmsTextTemplate);
    String contentSms = TemplateUtil.replaceParams(textTemplate, smsTplParams);
    String from = this.securePhoneSmsFrom;
    String to = securePhone;
    String message = contentSms;

    if (this.smsSenderRemote.sendSms(
        from,
        to,
        message
    ) == null) {
      return "短信发送失败";
    }

    // Written only after sendSms succeeded, so a failed send does not start the 55 s gap and does
    // not mark the token SENT.
    guardToken.setSendTimestamp(System.currentTimeMillis());
    guardToken.setStatus(GuardTokenStatus.SENT);
    log.debug("send SecurePhoneGuardToken is {}", guardToken);
    this.store(guardToken);

    return null;
  }

  @Override
  public GuardTokenStatus status(String gid) {
    SecurePhoneGuardToken guardToken = this.load(gid, SecurePhoneGuardToken.class);
    if (guardToken == null) {
      // A gid with no stored token is reported as EXPIRED rather than as an error.
      return GuardTokenStatus.EXPIRED;
    }

    log.debug("status SecurePhoneGuardToken is {}", guardToken);

    return guardToken.getStatus();
  }

  @Override
  public GuardTokenStatus valid(String gid,
                                String codeRaw,
                                String userinfoRaw,
                                Map<String, Object> claimsRaw) {
    SecurePhoneGuardToken guardToken = this.load(gid, SecurePhoneGuardToken.class);
    if (guardToken == null) {
      return GuardTokenStatus.EXPIRED;
    }

    boolean valid = true;
    // String.equals on the stored code, so the comparison is exact and a null codeRaw fails.
    if (valid && !guardToken.getCode().equals(codeRaw)) {
      valid = false;
    }
    // The username is only checked when userinfoRaw is given.
    if (valid && userinfoRaw != null && !guardToken.getUsername().equals(userinfoRaw)) {
      valid = false;
    }
    // Keys the token does not hold are skipped, so a request can carry extra claims without
    // failing; only shared keys must have equal values.
    if (valid && claimsRaw != null) {
      for (String claim : claimsRaw.keySet()) {
        Object claimRawValue = claimsRaw.get(claim);
        if (guardToken.getClaims().containsKey(claim)) {
          Object claimValue = guardToken.getClaims().get(claim);
          if (!Objects.deepEquals(claimValue, claimRawValue)) {
            valid = false;
          }
        }
      }
    }
    if (!valid) {
      guardToken.fail();
    }
    // Saving the outcome lets status report it; the token stays stored until verify removes it.
    guardToken.setStatus(valid ? GuardTokenStatus.VALID : GuardTokenStatus.FAIL);
    log.debug("valid SecurePhoneGuardToken is {}", guardToken);
    this.store(guardToken);
    return guardToken.getStatus();
  }

  @Override
  public GuardTokenStatus cancel(String gid) {
    SecurePhoneGuardToken guardToken = this.load(gid, SecurePhoneGuardToken.class);
    if (guardToken == null) {
      return GuardTokenStatus.EXPIRED;
    }

    // The token is kept with status CANCEL; verify still finds it and removes it.
    guardToken.setStatus(GuardTokenStatus.CANCEL);
    log.debug("cancel SecurePhoneGuardToken is {}", guardToken);
    this.store(guardToken);

    return guardToken.getStatus();
  }

  @Override
  public GuardTokenStatus verify(String gid,
                                 String username,
                                 String state,
                                 Map<String, Object> claims) {
    SecurePhoneGuardToken guardToken = this.load(gid, SecurePhoneGuardToken.class);
    if (guardToken == null) {
      return GuardTokenStatus.EXPIRED;
    }

    log.debug("verify SecurePhoneGuardToken is {}", guardToken);

    // verifyStatus comes from AbstractGuardService; the token is removed right after whatever the
    // result, so each gid can be verified once.
    GuardTokenStatus status = verifyStatus(guardToken, username, state, claims);
    this.remove(gid);
    return status;
  }
}
