/*
 * Serializable map of string entries plus an error counter; this is the object RedisStateStore
 * saves and reloads.
 */
package com.mirario.insititute.token.server.core.state;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
public class State implements Serializable {

	private static final long serialVersionUID = 763771972172254257L;

	@Setter
	private String stateKeyPrefix;
	
	@Setter
	private int errorCount;
	
	/**
	 * Created at construction, so the accessors never meet a null map; null values are allowed and
	 * count as absent for the typed getters.
	 */
	private Map<String, String> stateData = new HashMap<>();
	
	public boolean containsKey(String key) {
		return stateData.containsKey(key);
	}
	
	public void put(String key, String value) {
		stateData.put(key, value);
	}
	
	public Object get(String key) {
		return stateData.get(key);
	}
	
	public String getString(String key) {
		if(stateData.containsKey(key) && stateData.get(key) != null) {
			return String.valueOf(stateData.get(key));
		}
		return null;
	}
	/**
	 * A missing or null entry gives Integer.MAX_VALUE; a non-numeric value throws
	 * NumberFormatException.
	 */
	public int getInteger(String key) {
		if(stateData.containsKey(key) && stateData.get(key) != null) {
			return Integer.parseInt(String.valueOf(stateData.get(key)));
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * A missing or null entry gives false; only "true", in any case, parses to true.
	 */
	public boolean getBoolean(String key) {
		if(stateData.containsKey(key) && stateData.get(key) != null) {
			return Boolean.parseBoolean(String.valueOf(stateData.get(key)));
		}
		return false;
	}

}
