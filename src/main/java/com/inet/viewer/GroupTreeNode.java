/*
 * Holds one entry of the group tree: a group's level, type, number, URL parameters and display
 * name, plus the page and in-page position where the group starts and ends. setGroupInfo and
 * setPosition fill the fields, and the getters only read them back. EMPTY is a shared instance
 * whose strings stay null and whose numbers stay zero.
 */
package com.inet.viewer;

/**
 * A node of the grouptree: its level and type, the group number, the URL parameters and name of the
 * group, and the start and end of the group as page and position.
 */
public class GroupTreeNode {

	//@IgnoreLocalization
	public static final GroupTreeNode EMPTY = new GroupTreeNode();

	/**
	 * The level of the group
	 */
	private byte level;
	
	/**
	 * The type of the node
	 */
	private byte type;
	
	/**
	 * The group number
	 */
	private int groupNumber;
	
	/**
	 * The URL parameters of the group
	 */
	private String urlParams;
	
	/**
	 * The name of the group
	 */
	private String groupName;

	/**
	 * The start position on the start page, in twips
	 */
	private float fromY;
	
	/**
	 * The end position on the end page, in twips
	 */
	private float toY;
	
	/**
	 * The start page
	 */
	private int fromRow;
	
	/**
	 * The end page
	 */
	private int toRow;

	
	/**
	 * Overwrites all descriptive fields at once, so a caller that wants to change only one field
	 * must pass the others again.
	 */
	public void setGroupInfo(byte level, byte type, int groupNumber, String urlParams, String groupName) {
		this.level = level;
		this.type = type;
		this.groupNumber = groupNumber;
		this.urlParams = urlParams;
		this.groupName = groupName;
	}

	
	/**
	 * Rows here are pages and Y values are twips on those pages, so a group spanning pages 2 to 3
	 * has fromRow 2 and toRow 3.
	 */
	public void setPosition(float fromY, float toY, int fromRow, int toRow) {
		this.fromY = fromY;
		this.toY = toY;
		this.fromRow = fromRow;
		this.toRow = toRow;
	}
	

	public byte getLevel() {
		return level;
	}
	
	public byte getType() {
		return type;
	}
	
	/**
	 * Returns the group number stored by setGroupInfo.
	 */
	public int getSubreportIndex() {
		return groupNumber;
	}
	
	/**
	 * Returns the URL parameter string stored by setGroupInfo.
	 */
	public String getInstanceId() {
		return urlParams;
	}
	
	public String getGroupName() {
		return groupName;
	}

	@Override
	public String toString() {
		// Tree renderers that fall back to toString show the group name, which is null for EMPTY.
		return groupName;
	}

	public float getStartPosition() {
		return fromY;
	}

	public float getEndPosition() {
		return toY;
	}

	public int getStartPage() {
		return fromRow;
	}

	public int getEndPage() {
		return toRow;
	}

}
