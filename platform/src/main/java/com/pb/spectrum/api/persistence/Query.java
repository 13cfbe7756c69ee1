package com.pb.spectrum.api.persistence;

import com.pb.spectrum.api.persistence.query.Select;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/** A select bound to the entities it runs over; each execute evaluates it anew. */
public class Query<T> {

	private final Select select;
	private final Collection<T> entities;

	public Query(Select select, Collection<T> entities) {
		this.select = select;
		this.entities = entities;
	}

	public Results<T> execute() {
		List<T> snapshot;
		synchronized (entities) {
			snapshot = new ArrayList<T>(entities);
		}
		return new Results<T>(select.apply(snapshot));
	}

	/** The entities a query found, in the select's order. */
	public static class Results<T> implements Iterable<T> {
		private final List<T> items;

		Results(List<T> items) {
			this.items = items;
		}

		public List<T> asList() {
			return items;
		}

		@Override
		public Iterator<T> iterator() {
			return items.iterator();
		}
	}
}
