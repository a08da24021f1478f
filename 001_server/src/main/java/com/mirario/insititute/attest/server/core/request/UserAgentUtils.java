/*
 * Sorts a user-agent string into known in-app browsers by matching its lower-cased text against
 * fixed regular expressions. It also checks the string against a caller's whitelist, whose entries
 * may be aliases or raw regexes. Every check goes through Pattern.matches, which compiles the
 * pattern on each call and must match the whole string, which is why each pattern starts and ends
 * with .*. The main method only prints sample results for checking by eye.
 */
package com.mirario.insititute.attest.server.core.request;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class UserAgentUtils {

  // workweixin: MicroMessenger
  // wechat: MicroMessenger
  // wxamp: miniprogram

  private static final String USER_AGENT_PATTERN_SUPERAPP = ".*(superapp).*";

  /**
   * The optional (wechat)? group can match nothing, so this pattern matches any agent containing
   * micromessenger, including work-weixin agents. isWechatClient removes those separately.
   */
  private static final String USER_AGENT_PATTERN_WECHAT = "^.*(micromessenger).*((wechat)?).*$";

  /**
   * wxwork must come before micromessenger. An agent that has them in the other order does not
   * match.
   */
  private static final String USER_AGENT_PATTERN_WORK_WEIXIN = ".*(wxwork).*(micromessenger).*";

  /**
   * This pattern has no alias in the whitelist map, so a whitelist entry "wxamp" is used as a
   * literal regex and matches only an agent equal to that text.
   */
  private static final String USER_AGENT_PATTERN_WXAMP = ".*(miniprogram).*";

  private static final String USER_AGENT_PATTERN_DINGTALK = ".*(dingtalk).*";

  // whitelist aliases mapped to their patterns
  private static final Map<String, String> USER_AGENT_PATTERN = new HashMap<>(16);
  static {
    // The keys are the aliases a caller may put in a whitelist. An entry equal to a key is
    // replaced by its pattern before matching.
    USER_AGENT_PATTERN.put("superapp", USER_AGENT_PATTERN_SUPERAPP);
    USER_AGENT_PATTERN.put("wechat", USER_AGENT_PATTERN_WECHAT);
    USER_AGENT_PATTERN.put("workweixin", USER_AGENT_PATTERN_WORK_WEIXIN);
    USER_AGENT_PATTERN.put("dingtalk", USER_AGENT_PATTERN_DINGTALK);
  }

  /**
   * userAgent must be non-null, since toLowerCase throws on null. Lower-casing lets the lower-case
   * patterns match mixed-case agents such as "SuperApp-10408".
   */
  public static boolean isSuperApp(String userAgent) {
    return Pattern.matches(USER_AGENT_PATTERN_SUPERAPP, userAgent.toLowerCase());
  }

  /**
   * Trace with the work-weixin sample: it contains micromessenger, so the first test passes. It
   * also has wxwork before micromessenger, so the second test fails and the result is false.
   */
  public static boolean isWechatClient(String userAgent) {
    return Pattern.matches(USER_AGENT_PATTERN_WECHAT, userAgent.toLowerCase())
        && !Pattern.matches(USER_AGENT_PATTERN_WORK_WEIXIN, userAgent.toLowerCase());
  }

  public static boolean isWorkweixin(String userAgent) {
    return Pattern.matches(USER_AGENT_PATTERN_WORK_WEIXIN, userAgent.toLowerCase());
  }

  public static boolean isWxamp(String userAgent) {
    return Pattern.matches(USER_AGENT_PATTERN_WXAMP, userAgent.toLowerCase());
  }

  public static boolean isDingtalk(String userAgent) {
    return Pattern.matches(USER_AGENT_PATTERN_DINGTALK, userAgent.toLowerCase());
  }

  /**
   * Returns true at the first entry that matches. A null or empty list gives false before
   * userAgent is read. An entry that is not an alias is compiled as given, so it must match the
   * whole lower-cased agent and should use lower-case letters. A malformed entry throws
   * PatternSyntaxException, and a null entry throws NullPointerException.
   */
  public static boolean isWhiteList(String userAgent, String[] userAgentPatternWhiteList) {

    if (userAgentPatternWhiteList == null || userAgentPatternWhiteList.length == 0) {
      return false;
    }

    for (String userAgentPattern : userAgentPatternWhiteList) {

      if (USER_AGENT_PATTERN.containsKey(userAgentPattern)) {
        userAgentPattern = USER_AGENT_PATTERN.get(userAgentPattern);
      }

      // With the list {"superapp", ".*(wxwork).*"}, the iOS SuperApp agent matches the first alias
      // and returns true. The WeChat sample fails both entries and ends false.
      if (Pattern.matches(userAgentPattern, userAgent.toLowerCase())) {
        return true;
      }

    }

    return false;
  }

  /**
   * Nothing here is asserted. The trailing comments and the header strings give the values
   * expected on each printed line.
   */
  public static void main(String[] args) {

    String userAgent =
        "Mozilla/5.0 (Linux; Android 9; COR-AL00 Build/HUAWEICOR-AL00; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/77.0.3865.120 MQQBrowser/6.2 TBS/045613 Mobile Safari/537.36 MMWEBID/4436 MicroMessenger/8.0.3.1880(0x28000339) Process/tools WeChat/arm64 Weixin NetType/4G Language/zh_CN ABI/arm64";
    // The WeChat sample contains micromessenger but not wxwork or dingtalk, so these three lines
    // print true, false, false.
    System.out.println(isWechatClient(userAgent));
    System.out.println(isWorkweixin(userAgent));
    System.out.println(isDingtalk(userAgent));

    String uaAPPiOS =
        "Mozilla/5.0 (iPhone; CPU iPhone OS 14_7_1 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148 Html5Plus/1.0 (Immersed/44) uni-app SuperApp-10408";
    String uaAPPAndroid =
        "Mozilla/5.0 (Linux; Android 9; MHA-AL00 Build/HUAWEIMHA-AL00; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/77.0.3865.120 MQQBrowser/6.2 TBS/045618 Mobile Safari/537.36 SuperApp";
    System.out.println(isSuperApp(uaAPPiOS));  // true
    System.out.println(isSuperApp(uaAPPAndroid));  // true

    String userAgentPatternWhiteList[] = {"superapp", ".*(wxwork).*"};
    System.out.println(isWhiteList(userAgent, userAgentPatternWhiteList));  // false
    System.out.println(isWhiteList(uaAPPiOS, userAgentPatternWhiteList));  // true
    System.out.println(isWhiteList(uaAPPAndroid, userAgentPatternWhiteList));  // true
    System.out.println(isWhiteList(userAgent, new String[0]));  // false

    // 微信开发者工具
    String uaTestWX =
        "Mozilla/5.0 (iPhone; CPU iPhone OS 11_0 like Mac OS X) AppleWebKit/604.1.38 (KHTML, like Gecko) Version/11.0 Mobile/15A372 Safari/604.1 wechatdevtools/1.05.2110290 MicroMessenger/8.0.5 Language/zh_CN webview/16403359296563441 webdebugger port/47022 token/f48f99fc8829e061c95170606a068993";
    // The developer-tools agent contains micromessenger and no wxwork, so isWechatClient returns
    // true and this line prints false.
    System.out.println(!isWorkweixin(uaTestWX) && !isWechatClient(uaTestWX));

    String uaWeixiniOS =
        "Mozilla/5.0 (iPhone; CPU iPhone OS 14_2 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148 MicroMessenger/8.0.26(0x18001a28) NetType/WIFI Language/zh_CN";
    String uaWeixin =
        "Mozilla/5.0 (Linux; Android 10; SPN-AL00 Build/HUAWEISPN-AL00; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/86.0.4240.99 XWEB/3171 MMWEBSDK/20211001 Mobile Safari/537.36 MMWEBID/4436 MicroMessenger/8.0.16.2040(0x2800105D) Process/toolsmp WeChat/arm64 Weixin NetType/WIFI Language/zh_CN ABI/arm64";
    String uaWorkWeixin =
        "Mozilla/5.0 (Linux; Android 10; SPN-AL00 Build/HUAWEISPN-AL00; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/77.0.3865.120 MQQBrowser/6.2 TBS/045737 Mobile Safari/537.36 wxwork/3.1.23 ColorScheme/Light MicroMessenger/7.0.1 NetType/WIFI Language/zh Lang/zh";
    String uaDingtalk =
        "Mozilla/5.0 (Linux; U; Android 10; zh-CN; SPN-AL00 Build/HUAWEISPN-AL00) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/69.0.3497.100 UWS/3.22.1.161 Mobile Safari/537.36 AliApp(DingTalk/6.3.15) com.alibaba.android.rimet/22236962 Channel/227200 language/zh-CN Hmos/1 UT4Aplus/0.2.25 colorScheme/light";

    // The expected values are listed in the same order as the four calls below.
    System.out.println("UserAgentUtils.isWechatClient: " + "true true false false");
    System.out.println(isWechatClient(uaWeixiniOS));  // wechat ios
    System.out.println(isWechatClient(uaWeixin));  // wechat android
    System.out.println(isWechatClient(uaWorkWeixin));  // not wechat
    System.out.println(isWechatClient(uaDingtalk));  // not wechat

    System.out.println("UserAgentUtils.isWorkweixin: " + "true false false false");
    System.out.println(isWorkweixin(uaWorkWeixin));  // workweixin
    System.out.println(isWorkweixin(uaWeixiniOS));  // not workweixin
    System.out.println(isWorkweixin(uaWeixin));  // not workweixin
    System.out.println(isWorkweixin(uaDingtalk));  // not workweixin

    System.out.println("UserAgentUtils.isDingtalk: " + "true false false false");
    // The agent's "DingTalk" becomes "dingtalk" after lower-casing, which is why the lower-case
    // pattern matches it.
    System.out.println(isDingtalk(uaDingtalk));  // dingtalk
    System.out.println(isDingtalk(uaWeixin));  // not dingtalk
    System.out.println(isDingtalk(uaWeixiniOS));  // not dingtalk
    System.out.println(isDingtalk(uaWorkWeixin));  // not dingtalk
  }

}
