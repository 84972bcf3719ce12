/*
 * Splits request parameters into ordering, paging and filters; only the first value of a repeated
 * parameter counts.
 */
package org.obleria.pkiapi;

import jakarta.ws.rs.core.MultivaluedMap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A list query from the request's parameters: orderBy, limit and offset, every other parameter a
 * filter.
 */
public class QuerySpec {

	private String orderBy;
	private Integer limit;
	private Integer offset;
	private Map<String, String> filters = new LinkedHashMap<String, String>();

	public QuerySpec(MultivaluedMap<String, String> params) {
		for (String key : params.keySet()) {
			String value = params.getFirst(key);
			if (key.equals("orderBy")) {
				orderBy = value;
			} else if (key.equals("limit")) {
				// A non-numeric value throws NumberFormatException out of the constructor.
				limit = Integer.valueOf(value);
			} else if (key.equals("offset")) {
				offset = Integer.valueOf(value);
			} else {
				// Any other name lands here unchecked, so ?state=open&foo=x gives two filters.
				// ServiceRequestDAO rejects names outside its COLUMNS map.
				filters.put(key, value);
			}
		}
	}

	public String getOrderBy() {
		return orderBy;
	}

	public Integer getLimit() {
		return limit;
	}

	public Integer getOffset() {
		return offset;
	}

	public Map<String, String> getFilters() {
		return filters;
	}
}
