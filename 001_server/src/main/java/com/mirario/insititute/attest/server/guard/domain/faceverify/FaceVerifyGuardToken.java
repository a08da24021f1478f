/*
 * Carries the face-verification fields of a guard token: FaceVerifyGuardService writes
 * faceverifyUrl in send and reads photoUsername and photoFileBase64 in valid to call the face
 * service.
 */
package com.mirario.insititute.attest.server.guard.domain.faceverify;

import com.mirario.insititute.attest.server.guard.domain.core.AbstractGuardToken;
import com.mirario.insititute.attest.server.guard.domain.core.GuardToken;

public class FaceVerifyGuardToken extends AbstractGuardToken implements GuardToken {

    /**
     * Matters only for Java serialization: keeping it fixed lets tokens written by an earlier
     * build of this class be read back, while changing it makes them fail to deserialize.
     */
    private static final long serialVersionUID = -2076524421739847437L;

    private String faceverifyAppType;
    private String faceverifyUrl;
    private String photoUsername;
    private String photoUserId;
    /**
     * The photo as Base64 text, passed unchanged to the face service together with photoUsername.
     */
    private String photoFileBase64;

    public String getFaceverifyAppType() {
        return faceverifyAppType;
    }

    public void setFaceverifyAppType(String faceverifyAppType) {
        this.faceverifyAppType = faceverifyAppType;
    }

    public String getFaceverifyUrl() {
        return faceverifyUrl;
    }

    public void setFaceverifyUrl(String faceverifyUrl) {
        this.faceverifyUrl = faceverifyUrl;
    }

    public String getPhotoUsername() {
        return photoUsername;
    }

    public void setPhotoUsername(String photoUsername) {
        this.photoUsername = photoUsername;
    }

    public String getPhotoUserId() {
        return photoUserId;
    }

    public void setPhotoUserId(String photoUserId) {
        this.photoUserId = photoUserId;
    }

    public String getPhotoFileBase64() {
        return photoFileBase64;
    }

    public void setPhotoFileBase64(String photoFileBase64) {
        this.photoFileBase64 = photoFileBase64;
    }


    /**
     * The text includes the whole Base64 photo and the deep link with its code, and the service
     * logs it at debug level on every step, so it can be very long.
     */
    @Override
    public String toString() {
        return "FaceVerifyGuardToken(super=" + super.toString() + ", faceverifyAppType=" + this.getFaceverifyAppType() + ", faceverifyUrl=" + this.getFaceverifyUrl() + ", photoUsername=" + this.getPhotoUsername() + ", photoUserId=" + this.getPhotoUserId() + ", photoFileBase64=" + this.getPhotoFileBase64() + ")";
    }
}
