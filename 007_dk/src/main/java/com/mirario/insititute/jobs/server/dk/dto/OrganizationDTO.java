/*
 * Holds one organization with its type, its root organization and its parent, all as flat id, code
 * and name fields. It is built in two ways. convertFromMap reads a flat map and copies only keys
 * with non-null values. convertFromRabbitMQData reads JSON in which the type and the parent are
 * nested objects. Both leave deleted false. MulticasterService sends instances of this class to
 * the remote service as array elements.
 */
package com.mirario.insititute.jobs.server.dk.dto;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Map;

/**
 * 组织机构
 */
public class OrganizationDTO implements Serializable {

	private static final long serialVersionUID = 1429011677977982505L;

	/**
	 * Returns null for a null map. Values become text with String.valueOf before parsing.
	 * isRootOrganization and enable are true only for the text "true" in any case. state must
	 * parse as an int and sort as a long; text such as "1.0" throws NumberFormatException and
	 * stops the whole conversion.
	 */
	public static OrganizationDTO convertFromMap(Map map) {
		if (map == null) {
			return null;
		}
		OrganizationDTO dto = new OrganizationDTO();
		if (map.containsKey("id") && map.get("id") != null) {
			dto.setId(String.valueOf(map.get("id")));
		}
		if (map.containsKey("code") && map.get("code") != null) {
			dto.setCode(String.valueOf(map.get("code")));
		}
		if (map.containsKey("name") && map.get("name") != null) {
			dto.setName(String.valueOf(map.get("name")));
		}
		if (map.containsKey("description") && map.get("description") != null) {
			dto.setDescription(String.valueOf(map.get("description")));
		}
		if (map.containsKey("typeId") && map.get("typeId") != null) {
			dto.setTypeId(String.valueOf(map.get("typeId")));
		}
		if (map.containsKey("typeCode") && map.get("typeCode") != null) {
			dto.setTypeCode(String.valueOf(map.get("typeCode")));
		}
		if (map.containsKey("typeName") && map.get("typeName") != null) {
			dto.setTypeName(String.valueOf(map.get("typeName")));
		}
		
		// Any text other than "true" in some case gives false here, so "1" marks the organization
		// as not root.
		if (map.containsKey("isRootOrganization") && map.get("isRootOrganization") != null) {
			dto.setIsRootOrganization(Boolean.valueOf(String.valueOf(map.get("isRootOrganization"))));
		}
		if (map.containsKey("rootOrganizationId") && map.get("rootOrganizationId") != null) {
			dto.setRootOrganizationId(String.valueOf(map.get("rootOrganizationId")));
		}
		if (map.containsKey("state") && map.get("state") != null) {
			dto.setState(Integer.valueOf(String.valueOf(map.get("state"))));
		}
		if (map.containsKey("enable") && map.get("enable") != null) {
			dto.setEnable(Boolean.valueOf(String.valueOf(map.get("enable"))));
		}
		if (map.containsKey("sort") && map.get("sort") != null) {
			dto.setSort(Long.valueOf(String.valueOf(map.get("sort"))));
		}
		
		// Parent keys are short here (parentId, parentCode, parentName) but fill the
		// parentOrganization fields; the JSON converter reads a nested object instead.
		if (map.containsKey("parentId") && map.get("parentId") != null) {
			dto.setParentOrganizationId(String.valueOf(map.get("parentId")));
		}
		if (map.containsKey("parentCode") && map.get("parentCode") != null) {
			dto.setParentOrganizationCode(String.valueOf(map.get("parentCode")));
		}
		if (map.containsKey("parentName") && map.get("parentName") != null) {
			dto.setParentOrganizationName(String.valueOf(map.get("parentName")));
		}
		return dto;
	}
	
	/**
	 * Unlike convertFromMap, this sets every field, null included, because fastjson's typed
	 * getters return null for absent keys. A type or parent object that is missing leaves all
	 * three of its fields null, while a present one with missing keys gives nulls only for those
	 * keys.
	 */
	public static OrganizationDTO convertFromRabbitMQData(JSONObject jsonObject) {
		if (jsonObject == null) {
			return null;
		}

		String id = jsonObject.getString("id");
		String code = jsonObject.getString("code");
		String name = jsonObject.getString("name");
		String description = jsonObject.getString("description");
		
		String typeId = null;
		String typeCode = null;
		String typeName = null;
		// The type comes from a nested object under "type"; flat keys such as typeId in this JSON
		// are ignored.
		JSONObject jsonType = jsonObject.getJSONObject("type");
		if(jsonType != null) {
			typeId = jsonType.getString("id");
			typeCode = jsonType.getString("code");
			typeName = jsonType.getString("name");
		}
		
		Boolean isRootOrganization = jsonObject.getBoolean("isRootOrganization");
		String rootOrganizationId = jsonObject.getString("rootOrganizationId");
		Integer state = jsonObject.getInteger("state");
		Boolean enable = jsonObject.getBoolean("enable");
		Long sort = jsonObject.getLong("sort");
		
		String parentOrganizationId = null;
		String parentOrganizationCode = null;
		String parentOrganizationName = null;
		// The parent is read from a nested "parentOrganization" object, so its id, code and name
		// must be inside it, not at the top level.
		JSONObject jsonParent = jsonObject.getJSONObject("parentOrganization");
		if(jsonParent != null) {
			parentOrganizationId = jsonParent.getString("id");
			parentOrganizationCode = jsonParent.getString("code");
			parentOrganizationName = jsonParent.getString("name");
		}
		
		// Values are gathered first and assigned together, so the object is only built after every
		// read has finished.
		OrganizationDTO dto = new OrganizationDTO();
		dto.setId(id);
		dto.setCode(code);
		dto.setName(name);
		dto.setDescription(description);
		dto.setTypeId(typeId);
		dto.setTypeCode(typeCode);
		dto.setTypeName(typeName);
		dto.setIsRootOrganization(isRootOrganization);
		dto.setRootOrganizationId(rootOrganizationId);
		dto.setState(state);
		dto.setEnable(enable);
		dto.setSort(sort);
		dto.setParentOrganizationId(parentOrganizationId);
		dto.setParentOrganizationCode(parentOrganizationCode);
		dto.setParentOrganizationName(parentOrganizationName);
		return dto;
	}

	/**
	 * Neither converter reads this flag; it starts false on every instance.
	 */
	private Boolean deleted = false;
	private String id;
	private String code;
	private String name;
	private String description;
	private String typeId;
	private String typeCode;
	private String typeName;
	/**
	 * Held as a Boolean object, so null means the source gave no value, which is distinct from
	 * false.
	 */
	private Boolean isRootOrganization;
	private String rootOrganizationId;
	private Integer state;
	private Boolean enable;
	private Long sort;
	private String parentOrganizationId;
	private String parentOrganizationCode;
	private String parentOrganizationName;
	
	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Boolean getIsRootOrganization() {
		return isRootOrganization;
	}

	public void setIsRootOrganization(Boolean isRootOrganization) {
		this.isRootOrganization = isRootOrganization;
	}

	public String getRootOrganizationId() {
		return rootOrganizationId;
	}

	public void setRootOrganizationId(String rootOrganizationId) {
		this.rootOrganizationId = rootOrganizationId;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public Boolean getEnable() {
		return enable;
	}

	public void setEnable(Boolean enable) {
		this.enable = enable;
	}

	public Long getSort() {
		return sort;
	}

	public void setSort(Long sort) {
		this.sort = sort;
	}

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public String getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(String typeCode) {
		this.typeCode = typeCode;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getParentOrganizationId() {
		return parentOrganizationId;
	}

	public void setParentOrganizationId(String parentOrganizationId) {
		this.parentOrganizationId = parentOrganizationId;
	}

	public String getParentOrganizationCode() {
		return parentOrganizationCode;
	}

	public void setParentOrganizationCode(String parentOrganizationCode) {
		this.parentOrganizationCode = parentOrganizationCode;
	}

	public String getParentOrganizationName() {
		return parentOrganizationName;
	}

	public void setParentOrganizationName(String parentOrganizationName) {
		this.parentOrganizationName = parentOrganizationName;
	}

	
}
