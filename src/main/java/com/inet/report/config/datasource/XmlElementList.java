/*
 * Ordered list of child XmlElement nodes in insertion order, kept in a raw ArrayList, so get casts
 * each item back.
 */
package com.inet.report.config.datasource;

import java.util.ArrayList;
import java.util.Iterator;

public class XmlElementList {
	ArrayList items;

	public XmlElementList() {
		this.items = new ArrayList();
	}

	public void add(XmlElement item) {
		this.items.add(item);
	}

	public Iterator iterator() {
		return this.items.iterator();
	}

	public int size() {
		return this.items.size();
	}

	public XmlElement get(int i) {
		return (XmlElement) this.items.get(i);
	}
}
