/*
 * Maps each GUID to a nested entry under the "persistence" root by splitting its string form into
 * two-character directory levels, and walks that tree back to list stored keys; one lazily created
 * instance is shared through instance().
 */
package com.inet.pdfc.server.persistence;

import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

/**
 * A storage solution that arranges objects into _akin_ directories by splitting the ids hex-digest up.
 */
public class GuidEntryStore {
	
	private static class InstanceHolder {
		public static GuidEntryStore instance = new GuidEntryStore();
	}
	
	public static GuidEntryStore instance() {
		return InstanceHolder.instance;
	}
	
	protected GuidEntryStore() {
	}
	
	public PersistenceEntry root() {
		return Persistence.getRecoveryEnabledInstance().resolve("persistence");
	}
	
	public void listKeys(Consumer<String> consumer) throws IOException {
		collectKeys(consumer, root(), "", 0);
	}
	
	private void collectKeys(Consumer<String> consumer, PersistenceEntry entry, String prefix, int depth) {
		List<PersistenceEntry> children = entry.getChildren();
		if (children == null || children.isEmpty()) {
			return;
		}
		for (PersistenceEntry child : children) {
			String name = prefix + child.getName();
			// Only entries at depth 4 are reported, their names joined with every level above
			// without separators, which rebuilds the key string.
			if (depth == 4) {
				consumer.accept(name);
			} else {
				collectKeys(consumer, child, name, depth + 1);
			}
		}
	}
	
	public PersistenceEntry entryFor(GUID key) {
		if (key == null) {
			throw new IllegalArgumentException("key must not be null");
		}
		return root().resolve(toPath(key));
	}
	
	private String toPath(GUID key) {
		String digest = key.toString();
		StringBuilder path = new StringBuilder(digest.length() + 4);
		
		int i;
		for (i = 0; i < 4; i++) {
			// A pair is split off only while characters remain after it, for at most four levels;
			// e.g. "abcdef1234" becomes ab/cd/ef/12/34.
			if (i * 2 + 2 < digest.length()) {
				path.append(digest.substring(i * 2, i * 2 + 2));
				path.append('/');
			} else {
				break;
			}
		}
		
		path.append(digest.substring(i * 2));
		
		return path.toString();
	}
	
	public void delete(GUID key) {
		entryFor(key).deleteTree();
	}
}
