/*
 * Calls two endpoints of a remote service over HTTP GET: one fetches a user's profile data and the
 * other checks a password. Each request carries the appid, the username and a secret made from the
 * upper-case hex MD5 of username, appid and today's date as yyyyMMdd, so the secret changes daily.
 * checkPwd also sends the password Base64-encoded twice, with the appid added in between. The
 * shared parseJSONObject reads the response body, then each public method walks its content object
 * and turns every failure into null or false instead of throwing.
 */
package com.mirario.insititute.token.server.thirdparty.kmust.remote.safe;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.token.server.core.utils.HttpUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SafeRemote {

    private static final Logger log = LoggerFactory.getLogger(SafeRemote.class);
    /**
     * Endpoint paths starting with a slash are appended to this directly, so a trailing slash here
     * would produce a double slash.
     */
    private final String kmustCasSafeServerUrl;
    private final String appid;

    /**
     * Builds today's secret and encoded password from fixed sample values and logs curl command
     * lines for both endpoints; the instance fields are not involved.
     */
    public static void main(String[] args) {
        String appid = "YOUR_APP_ID";
        String username = "sample_user";
        String password = "YOUR_PASSWORD";
        String dateStr = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String secret = md5(username + appid + dateStr);
        log.info("curl -i -s -X POST -d 'appid={}&username={}&secret={}' 'https://cas.university.example/safe/getUserInfo'", appid, username, secret);
        String passwordEncode = encode(password, appid);
        log.info("curl -i -s -X POST -d 'appid={}&username={}&secret={}&password={}' 'https://cas.university.example/safe/checkPwd'", appid, username, secret, passwordEncode);
        log.info("curl -i -s -X GET 'https://cas.university.example/safe/checkPwd?appid={}&username={}&secret={}&password={}'", appid, username, secret, passwordEncode);
    }

    /**
     * Returns the data object of a response whose content.code is "1". Returns null when the
     * request, parsing or any check fails.
     */
    public JSONObject getUserInfo(String username) {
        try {
            String url = kmustCasSafeServerUrl + "/safe/getUserInfo";
            // Formatted in the JVM's default time zone, so the day part of the secret follows the
            // local clock.
            String dateStr = new SimpleDateFormat("yyyyMMdd").format(new Date());
            String secret = md5(username + appid + dateStr);

            JSONObject jsonObject = null;
            HttpResponse httpResponse = null;
            // The inner catch only prints the stack trace and leaves jsonObject null, so the
            // checks below return null. The finally releases the response on every path, including
            // the early return.
            try {
                Map<String, Object> parameters = new HashMap<>();
                parameters.put("appid", appid);
                parameters.put("username", username);
                parameters.put("secret", secret);

                httpResponse = HttpUtils.executeGet(url, parameters);
                jsonObject = parseJSONObject(httpResponse);

                if (jsonObject == null) {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                HttpUtils.close(httpResponse);
            }

            log.info("{}", jsonObject);

            if (jsonObject == null || !jsonObject.containsKey("content")) {
                return null;
            }
            JSONObject content = jsonObject.getJSONObject("content");
            // Success here is code "1", while checkPwd treats "0" as success.
            if (!content.containsKey("code") || !"1".equals(content.getString("code"))) {
                log.error("{}", content.toJSONString());
                return null;
            }
            if (!content.containsKey("data")) {
                log.error("{}", content.toJSONString());
                return null;
            }

            JSONObject data = content.getJSONObject("data");
            // getJSONObject yields null when data is JSON null, so containsKey alone is not
            // enough.
            if (data == null) {
                return null;
            }
            log.info("{}", data.toJSONString());
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true only when content.code equals "0". Network, parse and format failures all give
     * false, so callers cannot tell a wrong password from an unreachable server.
     */
    public boolean checkPwd(String username, String password) {
        try {
            String url = kmustCasSafeServerUrl + "/safe/checkPwd";
            String dateStr = new SimpleDateFormat("yyyyMMdd").format(new Date());
            String secret = md5(username + appid + dateStr);
            // Example: password "pw" encodes to "cHc=". With appid "a1" that becomes "cHc=a1", and
            // encoding again gives "Y0hjPWEx".
            String passwordEncode = encode(password, appid);

            JSONObject jsonObject = null;
            HttpResponse httpResponse = null;
            try {
                Map<String, Object> parameters = new HashMap<>();
                parameters.put("appid", appid);
                parameters.put("username", username);
                parameters.put("secret", secret);
                parameters.put("password", passwordEncode);

                httpResponse = HttpUtils.executeGet(url, parameters);
                jsonObject = parseJSONObject(httpResponse);

                if (jsonObject == null) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                HttpUtils.close(httpResponse);
            }

            log.debug("{}", jsonObject);

            if (jsonObject == null || !jsonObject.containsKey("content")) {
                return false;
            }
            JSONObject content = jsonObject.getJSONObject("content");
            if (!content.containsKey("code") || !"0".equals(content.getString("code"))) {
                log.error("{}", content.toJSONString());
                return false;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Upper-case hex MD5 of the UTF-8 bytes of the given string.
     */
    private static String md5(String str) {
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(str.getBytes("UTF-8"));
            byte s[] = m.digest();

            // Example: byte 0x0A becomes 0xFFFFFF0A, whose hex is ffffff0a, and substring(6) keeps
            // "0a". The 16 digest bytes give 32 characters, which are upper-cased at the end.
            String result = "";
            for (int i = 0; i < s.length; i++) {
                // two hex digits per byte, keeping the leading zero
                result += Integer.toHexString((0x000000FF & s[i]) | 0xFFFFFF00).substring(6);
            }
            return result.toUpperCase();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Base64 of the UTF-8 bytes. Returns null only if the UTF-8 charset is unavailable.
     */
    private static String getBase64(String str) {
        byte[] b = null;
        String s = null;
        try {
            b = str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (b != null) {
            s = Base64.encodeBase64String(b);
        }
        return s;
    }

    /**
     * Base64 of the string, then Base64 again of that result with the appid appended.
     */
    private static String encode(String str, String appid) {
        String e1 = getBase64(str);
        return getBase64(e1 + appid);
    }

    /**
     * Reads the entity as UTF-8 line by line, joining lines without separators, then parses the
     * text with fastjson. A null response or a read failure gives null, while a JSON parse error
     * is not caught here and reaches the caller's catch.
     */
    private static JSONObject parseJSONObject(HttpResponse httpResponse) {
        try {
            if (httpResponse == null) {
                return null;
            }

            StringBuilder entityStringBuilder = new StringBuilder();
            BufferedReader b = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"), 8 * 1024);
            String line = null;
            while ((line = b.readLine()) != null) {
                entityStringBuilder.append(line);
            }

            log.debug("Fetch response [{}]", entityStringBuilder.toString());
            return JSONObject.parseObject(entityStringBuilder.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * ThirdpartyKmustConfiguration supplies both values from properties.
     */
    public SafeRemote(final String kmustCasSafeServerUrl, final String appid) {
        this.kmustCasSafeServerUrl = kmustCasSafeServerUrl;
        this.appid = appid;
    }

}
