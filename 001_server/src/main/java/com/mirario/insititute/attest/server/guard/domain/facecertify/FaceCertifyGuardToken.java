/*
 * Holds what a face comparison check needs: the face certification service URL, plus the username,
 * ID and base64-encoded photo of the person being compared. It extends the shared guard token base
 * and adds these four fields. Each field has a plain getter and setter, and toString includes the
 * parent's string.
 */
package com.mirario.insititute.attest.server.guard.domain.facecertify;

import com.mirario.insititute.attest.server.guard.domain.core.AbstractGuardToken;
import com.mirario.insititute.attest.server.guard.domain.core.GuardToken;

/**
 * 人脸认证账号的守卫令牌
 * 用于存储初始化人脸认证守卫信息
 */
public class FaceCertifyGuardToken extends AbstractGuardToken implements GuardToken {

	private static final long serialVersionUID = -5808522444906156259L;
	
	/**
	 * 人脸认证URL
	 */
	private String faceCertifyUrl;
	/**
	 * 待认证用户名,即待比对的人脸图片所有者用户名。
	 */
	private String photoUsername;
	/**
	 * 待认证用户的学工号，即待比对的人脸图片所有者学号。
	 */
	private String photoUserId;
	/**
	 * 待认证用户的人脸照片base64格式
	 */
	private String photoFileBase64;

	public String getFaceCertifyUrl() {
		return faceCertifyUrl;
	}

	public void setFaceCertifyUrl(String faceCertifyUrl) {
		this.faceCertifyUrl = faceCertifyUrl;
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
	 * The full base64 photo is included, so the length of this string grows with the image size.
	 */
	@Override
	public String toString() {
		return "FaceCertifyGuardToken(super=" + super.toString() + ", faceCertifyUrl=" + getFaceCertifyUrl()
				+ ", photoUsername=" + getPhotoUsername() + ", photoUserId=" + getPhotoUserId() + ", photoFileBase64="
				+ getPhotoFileBase64() + ")";
	}
}
