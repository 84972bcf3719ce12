/*
 * Jdbi SQL object for service requests. It covers single reads and inserts, updates that record
 * each lifecycle transition, and filtered, ordered, paged list and count queries. All four list
 * and count methods go through select, which appends one AND clause per filter to a base query and
 * binds the values, so every query shares the same checks. The involved variants add the INVOLVED
 * clause. It keeps only rows the user originated or receives, or can act on through an assigned
 * role.
 */
package org.obleria.pkidb.dao;

import java.util.List;
import java.util.Map;

import org.jdbi.v3.core.statement.Query;
import org.jdbi.v3.sqlobject.SqlObject;
import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.jdbi.v3.sqlobject.transaction.Transaction;
import org.obleria.pkidb.dto.ServiceRequestDTO;

@RegisterBeanMapper(ServiceRequestDTO.class)
public interface ServiceRequestDAO extends SqlObject {

	/**
	 * Filter and order names of the API and the columns they stand for. Values of the numeric
	 * columns must be numbers.
	 */
	Map<String, String> COLUMNS = Map.of("id", "id", "process", "process", "state", "state", "lifecycle", "lifecycle",
			"originator", "originator_id", "recipient", "recipient_id");
	/**
	 * Values for these names are bound as Long, and all other filter values as strings.
	 */
	List<String> NUMERIC = List.of("id", "lifecycle", "originator", "recipient");

	/**
	 * One :userId feeds all three tests, so the caller passes the user only once.
	 */
	String INVOLVED = " AND (originator_id = :userId OR recipient_id = :userId"
			+ " OR assigned_to_role IN (SELECT role_id FROM assigned_role WHERE subject_id = :userId))";

	@SqlQuery("SELECT * FROM service_request WHERE id = :id")
	ServiceRequestDTO getServiceRequest(@Bind("id") Long id);

	@SqlUpdate("INSERT INTO service_request (process, originator_id, recipient_id, state, lifecycle, assigned_to_role, content, details) "
			+ "VALUES (:process, :originatorId, :recipientId, :state, :lifecycle, :assignedToRole, :content, :details)")
	@GetGeneratedKeys("id")
	long insert(@BindBean ServiceRequestDTO dto);

	default void create(ServiceRequestDTO dto) {
		dto.setId(insert(dto));
	}

	@SqlUpdate("UPDATE service_request SET details = :details WHERE id = :id")
	void updateDetails(@Bind("details") String details, @Bind("id") Long id);

	/**
	 * Leaves process, originator, recipient and details untouched; details has its own update.
	 */
	@SqlUpdate("UPDATE service_request SET content = :content, state = :state, lifecycle = :lifecycle, assigned_to_role = :assignedToRole WHERE id = :id")
	void update(@BindBean ServiceRequestDTO dto);

	@SqlUpdate("INSERT INTO lifecycle_transition (service_request_id, subject_id, lifecycle, state, content) VALUES (:id, :subjectId, :lifecycle, :state, :content)")
	void insertTransition(@Bind("id") Long id, @Bind("subjectId") Long subjectId, @Bind("lifecycle") int lifecycle,
			@Bind("state") String state, @Bind("content") String content);

	/**
	 * Stores content, state, lifecycle and role of the request and records the transition made by
	 * the subject, with the state content as JSON.
	 */
	@Transaction
	default void addLifeCycleTransition(ServiceRequestDTO dto, Long subjectId, String json) {
		// Under @Transaction the update and the transition row are stored together or not at all.
		update(dto);
		insertTransition(dto.getId(), subjectId, dto.getLifecycle(), dto.getState(), json);
	}

	default List<ServiceRequestDTO> getServiceRequests(Map<String, String> filters, String orderBy, Integer limit, Integer offset) throws FilteredQueryException {
		// "WHERE TRUE" lets select add every filter as " AND ..." without a special case for the
		// first clause.
		return select("SELECT * FROM service_request WHERE TRUE", null, filters, orderBy, limit, offset).mapTo(ServiceRequestDTO.class).list();
	}

	default List<ServiceRequestDTO> getInvolvedServiceRequests(Long userId, Map<String, String> filters, String orderBy, Integer limit, Integer offset) throws FilteredQueryException {
		return select("SELECT * FROM service_request WHERE TRUE" + INVOLVED, userId, filters, orderBy, limit, offset).mapTo(ServiceRequestDTO.class).list();
	}

	default Long getServiceRequestCount(Map<String, String> filters) throws FilteredQueryException {
		// Count queries pass no order, limit or offset, so they count every matching row, and
		// one() takes the single count row.
		return select("SELECT count(*) FROM service_request WHERE TRUE", null, filters, null, null, null).mapTo(Long.class).one();
	}

	default Long getInvolvedServiceRequestCount(Long userId, Map<String, String> filters) throws FilteredQueryException {
		return select("SELECT count(*) FROM service_request WHERE TRUE" + INVOLVED, userId, filters, null, null, null).mapTo(Long.class).one();
	}

	/**
	 * Builds the query from known column names only; every value is bound as a parameter.
	 */
	private Query select(String sql, Long userId, Map<String, String> filters, String orderBy, Integer limit, Integer offset) throws FilteredQueryException {
		// For example, filters {state=open, originator=5} with orderBy "id" and limit 10 give "...
		// WHERE TRUE AND state = :f_state AND originator_id = :f_originator ORDER BY id LIMIT
		// :limit". Then "open", 5L and 10 are bound below.
		StringBuilder sb = new StringBuilder(sql);
		for (String name : filters.keySet()) {
			if (!COLUMNS.containsKey(name)) {
				throw new FilteredQueryException("Unknown filter " + name);
			}
			sb.append(" AND ").append(COLUMNS.get(name)).append(" = :f_").append(name);
		}
		if (orderBy != null) {
			if (!COLUMNS.containsKey(orderBy)) {
				throw new FilteredQueryException("Unknown order column " + orderBy);
			}
			sb.append(" ORDER BY ").append(COLUMNS.get(orderBy));
		}
		if (limit != null) {
			sb.append(" LIMIT :limit");
		}
		if (offset != null) {
			sb.append(" OFFSET :offset");
		}
		Query query = getHandle().createQuery(sb.toString());
		// Only the involved queries carry :userId, so it is bound just for them.
		if (sql.contains(":userId")) {
			query.bind("userId", userId);
		}
		if (limit != null) {
			query.bind("limit", limit);
		}
		if (offset != null) {
			query.bind("offset", offset);
		}
		// The same map is walked again here. The f_ prefix keeps filter parameters apart from
		// userId, limit and offset.
		for (Map.Entry<String, String> filter : filters.entrySet()) {
			String name = filter.getKey();
			if (NUMERIC.contains(name)) {
				try {
					query.bind("f_" + name, Long.valueOf(filter.getValue()));
				} catch (NumberFormatException e) {
					// For example, originator=abc ends here instead of reaching the database.
					throw new FilteredQueryException("Filter " + name + " takes a number");
				}
			} else {
				query.bind("f_" + name, filter.getValue());
			}
		}
		return query;
	}
}
