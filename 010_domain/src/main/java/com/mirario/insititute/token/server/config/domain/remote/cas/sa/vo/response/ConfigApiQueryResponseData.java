/*
 * Paged payload of the configs query, holding the page position and size, a string-to-object map,
 * a string-to-string ordering map, page and record totals, and the item list. The remote client
 * sends pageIndex 0 and pageSize 1000 and reads only items, so the shown code never reads the
 * other fields.
 */
package com.mirario.insititute.token.server.config.domain.remote.cas.sa.vo.response;

import com.mirario.insititute.token.server.config.domain.remote.cas.sa.Config;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ConfigApiQueryResponseData implements Serializable {
	private static final long serialVersionUID = -2958192872329507671L;
	private int pageIndex;
	private int pageSize;
	private Map<String, Object> mapBean;
	private Map<String, String> orderBy;
	private int pageCount;
	private long recordCount;
	private int currentItemCount;
	/**
	 * load returns this list unchanged, so a null here becomes a null result rather than an empty
	 * list.
	 */
	private List<Config> items;
	
	public int getPageIndex() {
		return pageIndex;
	}
	public void setPageIndex(final int pageIndex) {
		this.pageIndex = pageIndex;
	}
	public int getPageSize() {
		return pageSize;
	}
	public void setPageSize(final int pageSize) {
		this.pageSize = pageSize;
	}
	public Map<String, Object> getMapBean() {
		return mapBean;
	}
	public void setMapBean(final Map<String, Object> mapBean) {
		this.mapBean = mapBean;
	}
	public Map<String, String> getOrderBy() {
		return orderBy;
	}
	public void setOrderBy(final Map<String, String> orderBy) {
		this.orderBy = orderBy;
	}
	public int getPageCount() {
		return pageCount;
	}
	public void setPageCount(final int pageCount) {
		this.pageCount = pageCount;
	}
	public long getRecordCount() {
		return recordCount;
	}
	public void setRecordCount(final long recordCount) {
		this.recordCount = recordCount;
	}
	public int getCurrentItemCount() {
		return currentItemCount;
	}
	public void setCurrentItemCount(final int currentItemCount) {
		this.currentItemCount = currentItemCount;
	}
	public List<Config> getItems() {
		return items;
	}
	public void setItems(final List<Config> items) {
		this.items = items;
	}
}
