/*
 * Checks requests from external applications before a subclass serves them: validAttest confirms
 * the attestation setting, the calling application and its scene, validTimestamp bounds clock
 * skew, and validSign compares an MD5 signature made with the application's decrypted secret. Each
 * failed check throws a GuardThirdException with a numeric code, which error can shape into a JSON
 * body. Subclasses supply the service that loads settings and applications.
 */
package com.mirario.insititute.attest.server.guard.thirdapi.controller;

import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.attest.server.core.utils.AESUtil;
import com.mirario.insititute.attest.server.guard.thirdapi.exception.GuardThirdException;
import com.mirario.insititute.attest.server.remote.domain.attest.entity.AttestApplication;
import com.mirario.insititute.attest.server.remote.domain.attest.entity.AttestScene;
import com.mirario.insititute.attest.server.remote.domain.attest.entity.AttestSetting;
import com.mirario.insititute.attest.server.remote.domain.attest.service.CasSaAttestService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Value;

public abstract class GuardThirdController {
    
    /**
     * Used as the key for decrypting stored app secrets when the
     * attest-server.third.app-secret-aes-key property is not set.
     */
    public static final String ATTEST_APP_SECRET_AES_KEY = "ATTEST_APPSECRET";

    @Value("${attest-server.third.app-secret-aes-key:" + ATTEST_APP_SECRET_AES_KEY + "}")
    private String attestAppSecretAesKey;

    /**
     * validAttest and validSign each call this and load the application separately.
     */
    protected abstract CasSaAttestService getCasSaAttestService();
    
    protected boolean validAttest(String appId, String sceneId, String attestId) throws GuardThirdException {
        // 获取安全验证配置
        AttestSetting attestSetting = getCasSaAttestService().loadSettingByAttestId(attestId);
        
        if (attestSetting == null) {
            throw new GuardThirdException(10001, "安全验证【" + attestId + "】不存在");
        }
        // A null enabled flag counts as disabled, so only an explicit true passes.
        if (attestSetting.getEnabled() == null || !attestSetting.getEnabled()) {
            throw new GuardThirdException(10002, "安全验证【" + attestId + "】未启用");
        }
        
        // 获取接入应用
        AttestApplication attestApplication = getCasSaAttestService().loadApplicationByAppId(appId);
        if (attestApplication == null) {
            throw new GuardThirdException(10011, "接入应用【" + appId + "】不存在");
        }
        
        // 获取接入场景
        AttestScene attestScene = attestApplication.getScenes().containsKey(sceneId) ? attestApplication.getScenes().get(sceneId) : null;
        if (attestScene == null) {
            throw new GuardThirdException(10021, "接入场景【" + sceneId + "】不存在");
        }
        if (attestScene.getEnabled() == null || !attestScene.getEnabled()) {
            throw new GuardThirdException(10022, "接入场景【" + sceneId + "】未启用");
        }
        // Error codes follow the stage that failed: 1000x for the setting, 1001x for the
        // application, 1002x for the scene.
        if (!attestScene.getSupportAttestIds().contains(attestId)) {
            throw new GuardThirdException(10023, "接入场景【" + sceneId + "】不支持安全验证【" + attestId + "】");
        }
        
        return true;
    }
    
    protected boolean validTimestamp(String timestamp) throws GuardThirdException {
        // 当前时间的时间戳
        long timestampNow = System.currentTimeMillis();
        // 验证时间的时间戳
        long timestampParse = 0L;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");//设置时间模板
            // The pattern has no zone, so the text is read in the server's default time zone.
            Date d = sdf.parse(timestamp);
            timestampParse = d.getTime();
            
        }catch (ParseException e){
            e.printStackTrace();
        }
        // 300000 ms is five minutes on either side: four minutes ahead passes, six behind fails.
        // If parsing failed, timestampParse is still 0, the gap is huge, and 10031 is thrown.
        if (Math.abs(timestampNow - timestampParse) > 300000L) {
            throw new GuardThirdException(10031, "时间戳错误");
        }
        
        return true;
    }
    
    protected boolean validSign(String appId, String data, String sign) throws GuardThirdException {
        // 获取接入应用
        AttestApplication attestApplication = getCasSaAttestService().loadApplicationByAppId(appId);
        if (attestApplication == null) {
            throw new GuardThirdException(10011, "接入应用【" + appId + "】不存在");
        }
        
        String appSecret = attestApplication.getAppSecret(); // 接口密钥（AES密文）
        String appSecretDec = AESUtil.decryptAES(appSecret, attestAppSecretAesKey); // 接口密钥（明文）
        
        // The digest input is the data followed directly by the plain secret, with no separator.
        String signMD5 = md5(data + appSecretDec);
        // md5 emits lowercase hex, so lowercasing the supplied sign also accepts uppercase hex.
        // MessageDigest.isEqual compares the bytes without stopping at the first difference.
        if (sign == null || !MessageDigest.isEqual(signMD5.getBytes(StandardCharsets.UTF_8),
                sign.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8))) {
            throw new GuardThirdException(10032, "签名错误");
        }
        
        return true;
    }
    
    private String md5(String str){
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        byte[] byteArray = str.getBytes(StandardCharsets.UTF_8);
        
        byte[] byteMD5 = md5.digest(byteArray);
        StringBuffer hexValue = new StringBuffer();
        
        for(int i = 0;i < byteMD5.length;i++){
            // Masking maps the signed byte into 0..255, so byte -1 becomes 255 and gives "ff".
            // Values below 16 get a leading zero, so 10 gives "0a", and the 16-byte digest always
            // yields 32 characters.
            int val = byteMD5[i] & 0xff;
            if(val < 16){
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString().toLowerCase();
    }
    
    /**
     * The same code and message appear at the top level and again in a nested "error" object, so
     * clients reading either shape get matching values.
     */
    protected JSONObject error(int code, String message) {
        JSONObject errorJson = new JSONObject();
        errorJson.put("code", code);
        errorJson.put("message", message);
        
        JSONObject error = new JSONObject();
        error.put("errorCode", code);
        error.put("errorMessage", message);
        errorJson.put("error", error);

        return errorJson;
    }
}
