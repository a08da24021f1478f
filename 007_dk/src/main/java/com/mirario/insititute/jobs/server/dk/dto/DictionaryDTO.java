/*
 * Holds one dictionary entry together with the id, code and name of its dictionary type and of its
 * parent entry. convertFromMap builds it from a loosely typed map, such as a query row or parsed
 * JSON. It copies only keys that are present with a non-null value, so absent keys leave the field
 * null. The deleted flag is never read from the map and stays false unless a setter changes it.
 */
package com.mirario.insititute.jobs.server.dk.dto;

import java.io.Serializable;
import java.util.Map;

/**
 * 字典数据
 */
public class DictionaryDTO implements Serializable {

	private static final long serialVersionUID = -5891710267171462534L;

	/**
	 * Returns null for a null map. Each value is turned to text with String.valueOf first, so
	 * numeric ids such as 42 become "42". enable is true only for the text "true" in any letter
	 * case; "1" or "yes" give false. sort must be whole-number text: 7 gives 7L, but 7.5 or "abc"
	 * throws NumberFormatException and the whole call fails.
	 */
	public static DictionaryDTO convertFromMap(Map map) {
		if (map == null) {
			return null;
		}
		DictionaryDTO dto = new DictionaryDTO();
		if (map.containsKey("id") && map.get("id") != null) {
			dto.setId(String.valueOf(map.get("id")));
		}
		if (map.containsKey("code") && map.get("code") != null) {
			dto.setCode(String.valueOf(map.get("code")));
		}
		if (map.containsKey("name") && map.get("name") != null) {
			dto.setName(String.valueOf(map.get("name")));
		}
		if (map.containsKey("enable") && map.get("enable") != null) {
			dto.setEnable(Boolean.valueOf(String.valueOf(map.get("enable"))));
		}
		if (map.containsKey("sort") && map.get("sort") != null) {
			dto.setSort(Long.valueOf(String.valueOf(map.get("sort"))));
		}
		
		// The type fields are flat copies and are not checked against a DictionaryTypeDTO.
		if (map.containsKey("dictionaryTypeId") && map.get("dictionaryTypeId") != null) {
			dto.setDictionaryTypeId(String.valueOf(map.get("dictionaryTypeId")));
		}
		if (map.containsKey("dictionaryTypeCode") && map.get("dictionaryTypeCode") != null) {
			dto.setDictionaryTypeCode(String.valueOf(map.get("dictionaryTypeCode")));
		}
		if (map.containsKey("dictionaryTypeName") && map.get("dictionaryTypeName") != null) {
			dto.setDictionaryTypeName(String.valueOf(map.get("dictionaryTypeName")));
		}
		
		// The parent fields are held as plain values, so the object never links to the parent
		// object itself.
		if (map.containsKey("parentDictionaryId") && map.get("parentDictionaryId") != null) {
			dto.setParentDictionaryId(String.valueOf(map.get("parentDictionaryId")));
		}
		if (map.containsKey("parentDictionaryCode") && map.get("parentDictionaryCode") != null) {
			dto.setParentDictionaryCode(String.valueOf(map.get("parentDictionaryCode")));
		}
		if (map.containsKey("parentDictionaryName") && map.get("parentDictionaryName") != null) {
			dto.setParentDictionaryName(String.valueOf(map.get("parentDictionaryName")));
		}
		
		return dto;
	}

	/**
	 * Defaults to false, so every instance, including one from convertFromMap, starts as not
	 * deleted.
	 */
	private Boolean deleted = false;
	private String id;
	private String code;
	private String name;
	private Boolean enable;
	private Long sort;
	
	private String dictionaryTypeId;
	private String dictionaryTypeCode;
	private String dictionaryTypeName;
	
	private String parentDictionaryId;
	private String parentDictionaryCode;
	private String parentDictionaryName;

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
	public String getDictionaryTypeId() {
		return dictionaryTypeId;
	}
	public void setDictionaryTypeId(String dictionaryTypeId) {
		this.dictionaryTypeId = dictionaryTypeId;
	}
	public String getDictionaryTypeCode() {
		return dictionaryTypeCode;
	}
	public void setDictionaryTypeCode(String dictionaryTypeCode) {
		this.dictionaryTypeCode = dictionaryTypeCode;
	}
	public String getDictionaryTypeName() {
		return dictionaryTypeName;
	}
	public void setDictionaryTypeName(String dictionaryTypeName) {
		this.dictionaryTypeName = dictionaryTypeName;
	}
	public String getParentDictionaryId() {
		return parentDictionaryId;
	}
	public void setParentDictionaryId(String parentDictionaryId) {
		this.parentDictionaryId = parentDictionaryId;
	}
	public String getParentDictionaryCode() {
		return parentDictionaryCode;
	}
	public void setParentDictionaryCode(String parentDictionaryCode) {
		this.parentDictionaryCode = parentDictionaryCode;
	}
	public String getParentDictionaryName() {
		return parentDictionaryName;
	}
	public void setParentDictionaryName(String parentDictionaryName) {
		this.parentDictionaryName = parentDictionaryName;
	}
}
