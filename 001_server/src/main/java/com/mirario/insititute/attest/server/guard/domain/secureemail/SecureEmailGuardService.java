/*
 * Runs a one-time code check over email, keeping each attempt as a SecureEmailGuardToken in the
 * GuardTokenStore under its gid. A caller starts with init, which stores a fresh token and returns
 * its gid. send mails the token's code, valid compares a submitted code and details with the
 * token, and verify reads the final result and then deletes the token. status and cancel read or
 * change the token in between. Each method loads the token again by gid and writes changes back
 * with store, so the service holds no per-attempt state between calls.
 */
package com.mirario.insititute.attest.server.guard.domain.secureemail;

import com.mirario.insititute.attest.server.guard.domain.core.AbstractGuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardService;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStatus;
import com.mirario.insititute.attest.server.guard.domain.core.GuardTokenStore;
import com.mirario.insititute.attest.server.guard.domain.core.utils.SendFrequenceUtil;
import com.mirario.insititute.attest.server.guard.domain.core.utils.TemplateUtil;
import com.mirario.insititute.attest.server.remote.domain.agent.MailSenderRemote;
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
 * 功能描述：安全邮箱令牌服务实现；
 */
public class SecureEmailGuardService extends AbstractGuardService implements GuardService {

  private static final Logger log = LoggerFactory.getLogger(SecureEmailGuardService.class);

  /**
   * Mail gateway used only by send; a null result from sendMail is taken as a failed delivery.
   */
  private final MailSenderRemote mailSenderRemote;

  // 邮件模板
  @Value("${attest-server.secureemail.mail.textTemplate:【{prefix}】{name}：您正在进行验证身份，验证码为{code}，有效期5分钟，请尽快完成验证。}")
  private String secureEmailMailTextTemplate;

  // 邮件发送人
  @Value("${attest-server.secureemail.mail.from:认证服务}")
  private String secureEmailMailFrom;

  /**
   * The prefix and store go to AbstractGuardService, whose store, load and remove methods every
   * method here uses to keep tokens by gid.
   */
  public SecureEmailGuardService(String attestServerPrefix,
                                 GuardTokenStore guardTokenStore,
                                 MailSenderRemote mailSenderRemote) {
    super(attestServerPrefix, guardTokenStore);
    this.mailSenderRemote = mailSenderRemote;
  }

  @Override
  public String init(String username,
                     String state,
                     Map<String, Object> claims) {
    SecureEmailGuardToken guardToken = new SecureEmailGuardToken();
    guardToken.init(username, state, claims);
    log.debug("init SecureEmailGuardToken is {}", guardToken);
    this.store(guardToken);
    return guardToken.getGid();
  }

  /**
   * Returns null both when no token exists for the gid and when the mail went out; any other
   * result is a failure message, and on those paths the stored token is left unchanged.
   */
  @Override
  public String send(String gid) {
    SecureEmailGuardToken guardToken = this.load(gid, SecureEmailGuardToken.class);
    if (guardToken == null) {
      return null;
    }

    String username = guardToken.getUsername();
    String name = guardToken.getName();
    String secureEmail = guardToken.getSecureEmail();
    if (StringUtils.isBlank(secureEmail)) {
      return "发送邮箱为空，发送失败";
    }

    // 防止发太频繁
    if (!SendFrequenceUtil.valid(secureEmail)) {
      log.warn("发送过频，邮箱[{}]", secureEmail);
      return "发送太频繁，发送失败";
    }

    // 防止发太频繁，发送间隔短于五十五秒则直接返回忽略发送
    long now = System.currentTimeMillis();
    long sendTimestamp = guardToken.getSendTimestamp();
    // The gap is measured from the token's last successful send: for a send at 100000 ms and now
    // at 130000 ms, the difference 30000 is under 55000, so the mail is refused; from 155000 ms on
    // it goes out.
    if (now - sendTimestamp < 55000) {
      log.warn("发送间隔过短，邮箱[{}]", secureEmail);
      return "发送间隔时间过短，发送失败";
    }

    Map<String, String> mailTplParams = new HashMap<>();
    mailTplParams.put("operation", "验证身份");
    mailTplParams.put("prefix", this.secureEmailMailFrom);
    mailTplParams.put("name", name);
    mailTplParams.put("code", guardToken.getCode());
    mailTplParams.put("username", username);
    // A value configured under attestServer.config.mail.textTemplate wins over the injected
    // default. The map also fills operation and username, which the default text does not use, so
    // a configured template may add {operation} or {username}.
    String textTemplate = ConfigUtils.instance().getConfigValue("attestServer.config.mail.textTemplate", this.secureEmailMailTextTemplate);
    String contentMail = TemplateUtil.replaceParams(textTemplate, mailTplParams);
    String from = this.secureEmailMailFrom;
    String to = secureEmail;
    String message = contentMail;

    if (this.mailSenderRemote.sendMail(
        from,
        to,
        message
    ) == null) {
      return "邮件发送失败";
    }

    // The timestamp and the SENT status are written only after the mail went out. If sendMail
    // fails, the token is left as it was, so a retry is not held back by the 55 s gap.
    guardToken.setSendTimestamp(System.currentTimeMillis());
    guardToken.setStatus(GuardTokenStatus.SENT);
    log.debug("send SecureEmailGuardToken is {}", guardToken);
    this.store(guardToken);

    return null;
  }

  @Override
  public GuardTokenStatus status(String gid) {
    SecureEmailGuardToken guardToken = this.load(gid, SecureEmailGuardToken.class);
    if (guardToken == null) {
      return GuardTokenStatus.EXPIRED;
    }

    log.debug("status SecureEmailGuardToken is {}", guardToken);

    return guardToken.getStatus();
  }

  @Override
  public GuardTokenStatus valid(String gid,
                                String codeRaw,
                                String userinfoRaw,
                                Map<String, Object> claimsRaw) {
    SecureEmailGuardToken guardToken = this.load(gid, SecureEmailGuardToken.class);
    if (guardToken == null) {
      return GuardTokenStatus.EXPIRED;
    }

    boolean valid = true;
    // The code must match exactly, case included; a null codeRaw never matches.
    if (valid && !guardToken.getCode().equals(codeRaw)) {
      valid = false;
    }
    // A null userinfoRaw skips the username check rather than failing it.
    if (valid && userinfoRaw != null && !guardToken.getUsername().equals(userinfoRaw)) {
      valid = false;
    }
    // Only claims the token already holds are compared, and extra keys in claimsRaw are ignored.
    // deepEquals compares arrays by content, so two separate int arrays {1, 2} count as equal.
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
    // The outcome is stored, so a later status call reports VALID or FAIL; each further valid call
    // overwrites it.
    guardToken.setStatus(valid ? GuardTokenStatus.VALID : GuardTokenStatus.FAIL);
    log.debug("valid SecureEmailGuardToken is {}", guardToken);
    this.store(guardToken);
    return guardToken.getStatus();
  }

  @Override
  public GuardTokenStatus cancel(String gid) {
    SecureEmailGuardToken guardToken = this.load(gid, SecureEmailGuardToken.class);
    if (guardToken == null) {
      return GuardTokenStatus.EXPIRED;
    }

    guardToken.setStatus(GuardTokenStatus.CANCEL);
    log.debug("cancel SecureEmailGuardToken is {}", guardToken);
    this.store(guardToken);

    return guardToken.getStatus();
  }

  @Override
  public GuardTokenStatus verify(String gid,
                                 String username,
                                 String state,
                                 Map<String, Object> claims) {
    SecureEmailGuardToken guardToken = this.load(gid, SecureEmailGuardToken.class);
    if (guardToken == null) {
      return GuardTokenStatus.EXPIRED;
    }

    log.debug("verify SecureEmailGuardToken is {}", guardToken);

    // The token is removed whatever verifyStatus returns, so verify works once per gid; a second
    // call finds nothing and gets EXPIRED.
    GuardTokenStatus status = verifyStatus(guardToken, username, state, claims);
    this.remove(gid);
    return status;
  }
}
