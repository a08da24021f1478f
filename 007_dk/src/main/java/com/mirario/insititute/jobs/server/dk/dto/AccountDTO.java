/*
 * Holds a flat copy of an account message. convertFromRabbitMQData reads a fastjson object and
 * copies the top-level account fields. It then copies the id, code and name of the nested identity
 * type and organization, the nested user's details and that user's gender code into the same bean.
 * Lombok generates accessors and toString over all fields.
 */
package com.mirario.insititute.jobs.server.dk.dto;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 账号: the account of a user-service account message, flattened like OrganizationDTO (identity
 * type, organization and user as id/code/name fields). Passwords are not carried.
 */
@Getter
@Setter
@ToString
public class AccountDTO implements Serializable {

	private static final long serialVersionUID = -2318734465226381727L;

	/** Reads the nested shape {accountName, state, accountExpiryDate, identityType{}, organization{}, user{gender{}}}. */
	public static AccountDTO convertFromRabbitMQData(JSONObject jsonObject) {
		// A null message gives a null DTO rather than an empty one, so callers must check for
		// null.
		if (jsonObject == null) {
			return null;
		}
		AccountDTO dto = new AccountDTO();
		dto.setId(jsonObject.getString("id"));
		dto.setAccountName(jsonObject.getString("accountName"));
		dto.setState(jsonObject.getString("state"));
		dto.setActivation(jsonObject.getBoolean("activation"));
		dto.setAccountExpiryDate(jsonObject.getDate("accountExpiryDate"));
		// Each nested object is optional: when it is absent, its fields stay null instead of
		// causing a failure.
		JSONObject jsonIdentityType = jsonObject.getJSONObject("identityType");
		if (jsonIdentityType != null) {
			dto.setIdentityTypeId(jsonIdentityType.getString("id"));
			dto.setIdentityTypeCode(jsonIdentityType.getString("code"));
			dto.setIdentityTypeName(jsonIdentityType.getString("name"));
		}
		JSONObject jsonOrganization = jsonObject.getJSONObject("organization");
		if (jsonOrganization != null) {
			dto.setOrganizationId(jsonOrganization.getString("id"));
			dto.setOrganizationCode(jsonOrganization.getString("code"));
			dto.setOrganizationName(jsonOrganization.getString("name"));
		}
		JSONObject jsonUser = jsonObject.getJSONObject("user");
		if (jsonUser != null) {
			dto.setUserId(jsonUser.getString("id"));
			dto.setUid(jsonUser.getString("uid"));
			dto.setName(jsonUser.getString("name"));
			dto.setEmail(jsonUser.getString("email"));
			dto.setPhoneNumber(jsonUser.getString("phoneNumber"));
			// Gender sits one level deeper, under user, so it is read only when user is present,
			// and only its code is kept.
			JSONObject jsonGender = jsonUser.getJSONObject("gender");
			if (jsonGender != null) {
				dto.setGenderCode(jsonGender.getString("code"));
			}
		}
		return dto;
	}

	/**
	 * The converter never sets this, so every converted DTO starts as not deleted.
	 */
	private Boolean deleted = false;
	private String id;
	private String accountName;
	private String state;
	private Boolean activation;
	private Date accountExpiryDate;
	private String identityTypeId;
	private String identityTypeCode;
	private String identityTypeName;
	private String organizationId;
	private String organizationCode;
	private String organizationName;
	private String userId;
	private String uid;
	private String name;
	private String genderCode;
	private String email;
	private String phoneNumber;
}
