package org.obleria.pkidb.dao;

/**
 * Thrown when a query names a filter or order column that is not known, or a filter value that
 * does not fit its column.
 */
public class FilteredQueryException extends Exception {

	private static final long serialVersionUID = 1L;

	public FilteredQueryException(String message) {
		super(message);
	}
}
