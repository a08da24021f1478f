/*
 * Turns a user-service group message into a GroupDTO, copying only id, code, name and description;
 * absent keys become null, and deleted stays false unless a caller sets it.
 */
package com.mirario.insititute.jobs.server.job.rest.dto;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/** 组: the group of a user-service group message {id, code, name, description}. */
@Getter
@Setter
@ToString
public class GroupDTO implements Serializable {

	private static final long serialVersionUID = 3080245466367339385L;

	public static GroupDTO convertFromRabbitMQData(JSONObject jsonObject) {
		// A null message gives null, not an empty group.
		if (jsonObject == null) {
			return null;
		}
		GroupDTO dto = new GroupDTO();
		dto.setId(jsonObject.getString("id"));
		dto.setCode(jsonObject.getString("code"));
		dto.setName(jsonObject.getString("name"));
		dto.setDescription(jsonObject.getString("description"));
		return dto;
	}

	private Boolean deleted = false;
	private String id;
	private String code;
	private String name;
	private String description;
}
