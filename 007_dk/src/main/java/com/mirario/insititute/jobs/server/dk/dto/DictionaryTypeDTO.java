/*
 * Holds one dictionary type: id, code, name, enable flag, sort order and a local deleted flag.
 * convertFromMap fills it from a map and copies only keys whose values are non-null. Text
 * conversion works as in DictionaryDTO: enable is true only for "true" in any case, and sort must
 * parse as a long.
 */
package com.mirario.insititute.jobs.server.dk.dto;

import java.io.Serializable;
import java.util.Map;

/**
 * 字典类型数据
 */
public class DictionaryTypeDTO implements Serializable {

	private static final long serialVersionUID = -2749801486053996038L;

	/**
	 * Returns null for a null map. A non-numeric sort such as "x" throws NumberFormatException
	 * instead of being skipped.
	 */
	public static DictionaryTypeDTO convertFromMap(Map map) {
		if (map == null) {
			return null;
		}
		DictionaryTypeDTO dto = new DictionaryTypeDTO();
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
		return dto;
	}
	
	/**
	 * Never set from the map, so it stays false until setDeleted is called.
	 */
	private Boolean deleted = false;
	private String id;
	private String code;
	private String name;
	private Boolean enable;
	private Long sort;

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

}
