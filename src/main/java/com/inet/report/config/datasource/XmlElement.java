/*
 * A node of the tree that XmlReader builds, holding its tag name, attributes, collected text and
 * ordered children; addChild also sets the parent link that the reader follows back up on each end
 * tag.
 */
package com.inet.report.config.datasource;

import java.util.Properties;

public class XmlElement {
	private final Properties attributes;
	private final String name;
	private final StringBuilder sb;
	private final XmlElementList lst;
	private XmlElement parent;

	public XmlElement(String name) {
		this.sb = new StringBuilder();
		this.attributes = new Properties();
		this.name = name;
		this.lst = new XmlElementList();
	}

	XmlElement getParent() {
		return parent;
	}

	public String getAttributeValue(String name) {
		return this.attributes.getProperty(name);
	}

	public String getName() {
		return this.name;
	}

	void addChild(XmlElement child) {
		child.parent = this;
		this.lst.add(child);
	}

	void addAttribute(String name, String value) {
		this.attributes.put(name, value);
	}

	public XmlElementList getChildren() {
		return this.lst;
	}

	/**
	 * SAX may deliver one text run in several chunks, so text is appended; getValue returns all
	 * chunks joined, whitespace included.
	 */
	public void appendText(char[] ac, int start, int length) {
		this.sb.append(ac, start, length);
	}

	public String getValue() {
		return this.sb.toString();
	}

	@Override
	public String toString() {
		String s = "<" + this.name + " ";
		Object[] keys = this.attributes.keySet().toArray();

		for (int i = 0; i < keys.length; i++) {
			s += keys[i] + "=" + this.attributes.get(keys[i]) + " ";
		}
		s += ">";
		return s;
	}
}
