package com.pb.spectrum.api.persistence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Gives the entity manager of a store (schema); each schema has one. */
public class EntityManagerFactory {

	private final Map<String, EntityManager> managers = new ConcurrentHashMap<String, EntityManager>();

	public EntityManager createEntityManager(String schema) {
		return managers.computeIfAbsent(schema, EntityManager::new);
	}
}
