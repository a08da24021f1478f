package com.mirario.insititute.token.server.core.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/*
 * USER-AGENT 白名单工具类，通过 USER-AGENT 对链接接入进行控制;
 * */
public class UserAgentUtils {

    // SuperApp 定义在 user-agent 中包含 ".*(superapp).*"
    // iOS
    // User-Agent: Mozilla/5.0 (iPhone; CPU iPhone OS 14_7_1 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148 Html5Plus/1.0 (Immersed/44) uni-app SuperApp-10408
    // Android
    // User-Agent: Mozilla/5.0 (Linux; Android 9; MHA-AL00 Build/HUAWEIMHA-AL00; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/77.0.3865.120 MQQBrowser/6.2 TBS/045618 Mobile Safari/537.36 SuperApp
    private static final String USER_AGENT_PATTERN_SUPERAPP = ".*(superapp).*";

    // 普通微信客户端定义在 user-agent 中包含 ".*(micromessenger).*((wechat)?).*"，但不包含 ".*(wxwork).*(micromessenger).*"
    // 定义企业微信包含 ".*(wxwork).*(micromessenger).*"
    // 定义微信小程序，iOS 包含 "^.*(iphone).*(micromessenger).*$"，Android 包含 ".*(miniprogram).*"
    // 说明：iOS 的微信和微信小程序的不存在区别，Android 的微信和微信小程序可以区分
    // iOS user-agent 统一为：
    // Mozilla/5.0 (iPhone; CPU iPhone OS 14_7_1 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148 MicroMessenger/8.0.26(0x18001a28) NetType/WIFI Language/zh_CN
    // Android 微信：
    // Mozilla/5.0 (Linux; Android 10; SPN-AL00 Build/HUAWEISPN-AL00; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/86.0.4240.99 XWEB/3171 MMWEBSDK/20211001 Mobile Safari/537.36 MMWEBID/4436 MicroMessenger/8.0.16.2040(0x2800105D) Process/toolsmp WeChat/arm64 Weixin NetType/WIFI Language/zh_CN ABI/arm64
    // Android 企业微信：
    // Mozilla/5.0 (Linux; Android 10; SPN-AL00 Build/HUAWEISPN-AL00; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/77.0.3865.120 MQQBrowser/6.2 TBS/045737 Mobile Safari/537.36 wxwork/3.1.23 ColorScheme/Light MicroMessenger/7.0.1 NetType/WIFI Language/zh Lang/zh
    // Android 钉钉：
    // Mozilla/5.0 (Linux; U; Android 10; zh-CN; SPN-AL00 Build/HUAWEISPN-AL00) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/69.0.3497.100 UWS/3.22.1.161 Mobile Safari/537.36 AliApp(DingTalk/6.3.15) com.alibaba.android.rimet/22236962 Channel/227200 language/zh-CN Hmos/1 UT4Aplus/0.2.25 colorScheme/light
    private static final String USER_AGENT_PATTERN_WECHAT = "^.*(micromessenger).*((wechat)?).*$";
    /**
     * The order matters: "wxwork" must appear before "micromessenger". This holds for the sample
     * WeCom user-agent, where "wxwork/3.1.23" comes before "MicroMessenger/7.0.1".
     */
    private static final String USER_AGENT_PATTERN_WORK_WEIXIN = ".*(wxwork).*(micromessenger).*";

    /**
     * This pattern is used only by isWxamp. There is no whitelist name for it.
     */
    private static final String USER_AGENT_PATTERN_WXAMP = ".*(miniprogram).*";
    private static final String USER_AGENT_PATTERN_DINGTALK = ".*(dingtalk).*";
    /**
     * Both groups are needed in this order: "iphone" first, then "micromessenger". iPad
     * user-agents do not contain "iphone" and do not match.
     */
    private static final String USER_AGENT_PATTERN_IOS_WECHAT = "^.*(iphone).*(micromessenger).*$";

    /**
     * This maps the short names a whitelist may use to their patterns. It is filled once in the
     * static block and only read afterwards. The initial capacity of 16 leaves room for the four
     * entries without a rehash.
     */
    private static final Map<String, String> USER_AGENT_PATTERN = new HashMap<>(16);

    static {
        USER_AGENT_PATTERN.put("superapp", USER_AGENT_PATTERN_SUPERAPP);
        USER_AGENT_PATTERN.put("wechat", USER_AGENT_PATTERN_WECHAT);
        USER_AGENT_PATTERN.put("workweixin", USER_AGENT_PATTERN_WORK_WEIXIN);
        USER_AGENT_PATTERN.put("dingtalk", USER_AGENT_PATTERN_DINGTALK);
    }

    /**
     * Every check below lowercases the user-agent first, so all patterns are written in lowercase.
     * A null user-agent throws NullPointerException; callers must pass a non-null value. Each call
     * compiles its pattern again.
     */
    public static boolean isSuperApp(String userAgent) {
        return Pattern.matches(USER_AGENT_PATTERN_SUPERAPP, userAgent.toLowerCase());
    }

    /**
     * The wechat pattern alone also matches WeCom (wxwork) user-agents, which carry
     * "MicroMessenger/7.0.1" too. The second test removes them, so wechat and WeCom never both
     * return true for the same string.
     */
    public static boolean isWechatClient(String userAgent) {
        return Pattern.matches(USER_AGENT_PATTERN_WECHAT, userAgent.toLowerCase())
                && !Pattern.matches(USER_AGENT_PATTERN_WORK_WEIXIN, userAgent.toLowerCase());
    }

    public static boolean isWorkweixin(String userAgent) {
        return Pattern.matches(USER_AGENT_PATTERN_WORK_WEIXIN, userAgent.toLowerCase());
    }

    /**
     * The iOS branch matches every iPhone user-agent that contains MicroMessenger. So on iOS this
     * returns true for plain WeChat pages as well, as the header notes. Only Android can tell the
     * two apart, by "miniprogram".
     */
    public static boolean isWxamp(String userAgent) {
        return Pattern.matches(USER_AGENT_PATTERN_WXAMP, userAgent.toLowerCase())
                || Pattern.matches(USER_AGENT_PATTERN_IOS_WECHAT, userAgent.toLowerCase());
    }

    /**
     * The pattern matches "dingtalk" anywhere in the string, for example in
     * "AliApp(DingTalk/6.3.15)".
     */
    public static boolean isDingtalk(String userAgent) {
        return Pattern.matches(USER_AGENT_PATTERN_DINGTALK, userAgent.toLowerCase());
    }

    public static boolean isWhiteList(String userAgent, String[] userAgentPatternWhiteList) {

        // A null or empty whitelist rejects every user-agent. It never allows all.
        if(userAgentPatternWhiteList == null || userAgentPatternWhiteList.length == 0){
            return false;

        }

        // 白名单项可以是预定义的名称（如 superapp），也可以是正则表达式
        for(String userAgentPattern: userAgentPatternWhiteList){
            // An entry equal to a key here ("superapp", "wechat", "workweixin", "dingtalk") is
            // swapped for that key's pattern. Any other entry, "wxamp" included, is used as a
            // regex as it stands.
            if(USER_AGENT_PATTERN.containsKey(userAgentPattern)){
                userAgentPattern = USER_AGENT_PATTERN.get(userAgentPattern);
            }
            // Pattern.matches needs the whole string to match, so a whitelist regex needs leading
            // and trailing ".*" to find a substring. For example, ".*(wxwork).*" matches, but
            // "wxwork" alone matches only a user-agent that is exactly "wxwork". The input is
            // lowercased first, so an entry with uppercase letters cannot match it. An entry that
            // is not valid regex throws PatternSyntaxException when it is reached.
            if (Pattern.matches(userAgentPattern, userAgent.toLowerCase())){
                return true;
            }
        }
        return false;
    }


    /**
     * This is a manual check that prints results. Each label line gives the expected values in the
     * order they are printed.
     */
    public static void main(String[] args){
        // android 微信
        String userAgent = "Mozilla/5.0 (Linux; Android 9; COR-AL00 Build/HUAWEICOR-AL00; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/77.0.3865.120 MQQBrowser/6.2 TBS/045613 Mobile Safari/537.36 MMWEBID/4436 MicroMessenger/8.0.3.1880(0x28000339) Process/tools WeChat/arm64 Weixin NetType/4G Language/zh_CN ABI/arm64";
        System.out.println(isWechatClient(userAgent));
        System.out.println(isWorkweixin(userAgent));
        System.out.println(isDingtalk(userAgent));

        // superapp
        String uaAPPiOS = "Mozilla/5.0 (iPhone; CPU iPhone OS 14_7_1 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148 Html5Plus/1.0 (Immersed/44) uni-app SuperApp-10408";
        String uaAPPAndroid = "Mozilla/5.0 (Linux; Android 9; MHA-AL00 Build/HUAWEIMHA-AL00; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/77.0.3865.120 MQQBrowser/6.2 TBS/045618 Mobile Safari/537.36 SuperApp";
        System.out.println(isSuperApp(uaAPPiOS));
        System.out.println(isSuperApp(uaAPPAndroid));

        // 白名单测试
        String[] userAgentPatternWhiteList = new String[]{"superapp", ".*(wxwork).*"};
        // The Android WeChat user-agent has neither "superapp" nor "wxwork", so this prints false.
        // The next two lines print true through the "superapp" name.
        System.out.println(isWhiteList(userAgent, userAgentPatternWhiteList));
        System.out.println(isWhiteList(uaAPPiOS, userAgentPatternWhiteList));
        System.out.println(isWhiteList(uaAPPAndroid, userAgentPatternWhiteList));
        // An empty whitelist prints false.
        System.out.println(isWhiteList(userAgent, new String[]{}));

        // 微信测试记录
        String uaTestWX = "Mozilla/5.0 (iPhone; CPU iPhone OS 11_0 like Mac OS X) AppleWebKit/604.1.38 (KHTML, like Gecko) Version/11.0 Mobile/15A372 Safari/604.1 wechatdevtools/1.05.2110290 MicroMessenger/8.0.5 Language/zh_CN webview/16403359296563441 webdebugger port/47022 token/f48f99fc8829e061c95170606a068993";
        System.out.println(!isWorkweixin(uaTestWX) && !isWechatClient(uaTestWX));

        // ios 微信
        String uaWeixiniOS = "Mozilla/5.0 (iPhone; CPU iPhone OS 14_2 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148 MicroMessenger/8.0.26(0x18001a28) NetType/WIFI Language/zh_CN";

        // android 微信
        String uaWeixin =  "Mozilla/5.0 (Linux; Android 10; SPN-AL00 Build/HUAWEISPN-AL00; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/86.0.4240.99 XWEB/3171 MMWEBSDK/20211001 Mobile Safari/537.36 MMWEBID/4436 MicroMessenger/8.0.16.2040(0x2800105D) Process/toolsmp WeChat/arm64 Weixin NetType/WIFI Language/zh_CN ABI/arm64";

        // android 企业微信
        String uaWorkWeixin =  "Mozilla/5.0 (Linux; Android 10; SPN-AL00 Build/HUAWEISPN-AL00; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/77.0.3865.120 MQQBrowser/6.2 TBS/045737 Mobile Safari/537.36 wxwork/3.1.23 ColorScheme/Light MicroMessenger/7.0.1 NetType/WIFI Language/zh Lang/zh";

        // android 钉钉
        String uaDingtalk =  "Mozilla/5.0 (Linux; U; Android 10; zh-CN; SPN-AL00 Build/HUAWEISPN-AL00) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/69.0.3497.100 UWS/3.22.1.161 Mobile Safari/537.36 AliApp(DingTalk/6.3.15) com.alibaba.android.rimet/22236962 Channel/227200 language/zh-CN Hmos/1 UT4Aplus/0.2.25 colorScheme/light";

        // UserAgentUtils.isWechatClient:
        System.out.println("UserAgentUtils.isWechatClient: true true false false");
        System.out.println(isWechatClient(uaWeixiniOS));
        System.out.println(isWechatClient(uaWeixin));
        System.out.println(isWechatClient(uaWorkWeixin));
        System.out.println(isWechatClient(uaDingtalk));


        // UserAgentUtils.isWorkweixin
        System.out.println("UserAgentUtils.isWorkweixin: true false false false");
        System.out.println(isWorkweixin(uaWorkWeixin));
        System.out.println(isWorkweixin(uaWeixiniOS));
        System.out.println(isWorkweixin(uaWeixin));
        System.out.println(isWorkweixin(uaDingtalk));

        // UserAgentUtils.isDingtalk
        System.out.println("UserAgentUtils.isDingtalk: true false false false");
        System.out.println(isDingtalk(uaDingtalk));
        System.out.println(isDingtalk(uaWeixin));
        System.out.println(isDingtalk(uaWeixiniOS));
        System.out.println(isDingtalk(uaWorkWeixin));

        // wxamp 微信小程序
        System.out.println("UserAgentUtils.isWxamp: true true");
        // This iOS string is an ordinary WeChat user-agent. isWxamp returns true for it only
        // through the iPhone rule.
        String uaWxampiOS = "Mozilla/5.0 (iPhone; CPU iPhone OS 14_2 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148 MicroMessenger/8.0.29(0x18001d36) NetType/4G Language/zh_CN";
        String uaWxampAndroid = "Mozilla/5.0 (Linux; Android 11; Mi 10 Build/RKQ1.200826.002; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/86.0.4240.99 XWEB/4343 MMWEBSDK/20220903 Mobile Safari/537.36 MMWEBID/196 MicroMessenger/8.0.28.2240(0x28001C57) WeChat/arm64 Weixin NetType/5G Language/zh_CN ABI/arm64 MiniProgramEnv/android";
        System.out.println(isWxamp(uaWxampiOS));
        System.out.println(isWxamp(uaWxampAndroid));
    }

}
