/*
 * Runs face identify, verify and compare against one of two backends, chosen by the faceSourceType
 * property. For "aiface", each Base64 photo is written to a temporary .jpg under tmpDir, passed to
 * AIfaceApiUtils, and then deleted in a finally block. For "aipface", only verify has a path, and
 * it hands the Base64 string straight to FaceUtils. afterPropertiesSet copies the injected
 * settings into static fields of Constants and FaceUtils, so those helpers read shared state
 * written by whichever instance initialized last. Any other source type, and any exception from
 * the aiface calls, yields null or false.
 */
package com.mirario.insititute.token.server.face.domain.service;

import com.mirario.insititute.token.server.face.domain.aiface.api.AIfaceApiUtils;
import com.mirario.insititute.token.server.face.domain.aiface.utils.Constants;
import com.mirario.insititute.token.server.face.domain.aipface.FaceUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;

@Deprecated
public class FaceService implements InitializingBean {

    /**
     * Property injection replaces this initializer, and the injected default is the same path.
     */
    @Value("${token-server.tmp.dir:/tmp}")
    private String tmpDir = "/tmp";

    @Value("${token-server.face.source.type:aiface}")
    private String faceSourceType;

    @Value("${token-server.face.aiface.url:http://203.0.113.10:3003/aiface}")
    private String aifaceUrl;

    @Value("${token-server.face.aiface.api.prefix:/faceapi}")
    private String aifaceApiPrefix;

    @Value("${token-server.face.aiface.appkey:your-app-key}")
    private String aifaceAppkey;

    @Value("${token-server.face.aiface.appsecret:your-app-secret}")
    private String aifaceAppsecret;

    @Value("${token-server.face.aiface.secretkey:your-secret-key-24-bytes}")
    private String aifaceSecretkey;

    @Value("${token-server.face.aiface.term.code:12}")
    private String termCode;

    @Value("${token-server.face.aipface.appId:}")
    private String aipfaceAppId;

    @Value("${token-server.face.aipface.apiKey:}")
    private String aipfaceApiKey;

    @Value("${token-server.face.aipface.secretKey:}")
    private String aipfaceSecretKey;

    public void afterPropertiesSet() throws Exception {
        Constants.AIFACE_URL = aifaceUrl;
        Constants.AIFACE_API_PREFIX = aifaceApiPrefix;
        Constants.AIFACE_APPKEY = aifaceAppkey;
        Constants.AIFACE_APPSECRET = aifaceAppsecret;
        Constants.AIFACE_SECRETKEY = aifaceSecretkey;

        Constants.TERM_CODE = termCode;

        FaceUtils.APP_ID = aipfaceAppId;
        FaceUtils.API_KEY = aipfaceApiKey;
        FaceUtils.SECRET_KEY = aipfaceSecretKey;
    }

    // Decodes the photo into a temporary .jpg file; returns null on I/O failure
    private File Base64ToImage(String photoFileBase64) {
        // A random UUID name keeps concurrent calls apart; for example, with tmpDir /tmp the path
        // is /tmp/<uuid>.jpg.
        File f = new File(tmpDir + File.separator + UUID.randomUUID() + ".jpg");
        try (
                FileOutputStream out = new FileOutputStream(f)
        ) {
            byte[] bytes = Base64.decodeBase64(photoFileBase64);
            out.write(bytes);
            out.flush();
            out.close();
            return f;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    public String faceidentify(String photoFileBase64) {
        if ("aiface".equals(faceSourceType)) {
            // A null file from a failed write goes to AIfaceApiUtils as is, and the finally block
            // skips deletion in that case.
            File photoFile = Base64ToImage(photoFileBase64);
            try {
                return AIfaceApiUtils.faceidentify(photoFile);
            } catch (Exception e) {
                // An exception returns null, the same result as the unsupported-source path.
                return null;
            } finally {
                if (photoFile != null) {
                    photoFile.delete();
                }
            }
        } else if ("aipface".equals(faceSourceType)) {
        }
        // Reached for "aipface" and for any unrecognized source type.
        return null;
    }

    public boolean faceverify(String photoFileBase64, String outid) {
        if ("aiface".equals(faceSourceType)) {
            File photoFile = Base64ToImage(photoFileBase64);
            // An exception here falls through after the finally block to the final return false.
            try {
                return AIfaceApiUtils.faceverify(photoFile, outid);
            } catch (Exception e) {
            } finally {
                if (photoFile != null) {
                    photoFile.delete();
                }
            }
        } else if ("aipface".equals(faceSourceType)) {
            // This is the only aipface path; it passes the raw Base64 string and outid to
            // FaceUtils without creating a temporary file.
            return FaceUtils.faceverify(photoFileBase64, outid);
        }
        return false;
    }

    public boolean facecompare(String photoFileBase64, String photoCompareFileBase64) {
        if ("aiface".equals(faceSourceType)) {
            File photoFile = Base64ToImage(photoFileBase64);
            // Each photo gets its own temporary file, and the finally block deletes whichever of
            // the two were created.
            File photoCompareFile = Base64ToImage(photoCompareFileBase64);
            try {
                return AIfaceApiUtils.facecompare(photoFile, photoCompareFile);
            } catch (Exception e) {
            } finally {
                if (photoFile != null) {
                    photoFile.delete();
                }
                if (photoCompareFile != null) {
                    photoCompareFile.delete();
                }
            }
        } else if ("aipface".equals(faceSourceType)) {
        }
        // Returned alike for exceptions, for "aipface" and for unrecognized source types.
        return false;
    }

}
