package com.pb.spectrum.api.persistence;

import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.common.persistence.core.query.StatementBuilderImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The entities of one store, kept in memory. Queries built with its statement builder are
 * evaluated over the stored entities by property path.
 */
public class EntityManager {

	private final String storeName;
	private final List<Object> entities = Collections.synchronizedList(new ArrayList<Object>());

	public EntityManager(String storeName) {
		this.storeName = storeName;
	}

	public String getStoreName() {
		return storeName;
	}

	public StatementBuilder createStatementBuilder() {
		return new StatementBuilderImpl(storeName);
	}

	@SuppressWarnings("unchecked")
	public <T> Query<T> createQuery(Select select) {
		return new Query<T>(select, (Collection<T>) (Collection<?>) entities);
	}

	/** Stores the entity, replacing a stored one that equals it. */
	public void persist(Object entity) {
		synchronized (entities) {
			entities.remove(entity);
			entities.add(entity);
		}
	}

	public void remove(Object entity) {
		entities.remove(entity);
	}
}
