/*
 * Paging payload of the config list reply, holding page fields, the mapBean filter map, an orderBy
 * map, counts and the Config items; the loader reads only items, so the counts never drive further
 * page requests.
 */
package com.mirario.insititute.attest.server.remote.domain.config.remote.cas.sa;

import com.mirario.insititute.attest.server.remote.domain.config.entity.Config;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ConfigApiQueryResponseData implements Serializable {

	private static final long serialVersionUID = -2958192872329507671L;

	
	private int pageIndex;
	private int pageSize;
	private Map<String, Object> mapBean;
	private Map<String, String> orderBy;
	private int pageCount;
	private long recordCount;
	private int currentItemCount;
	
	private List<Config> items;
	
}
