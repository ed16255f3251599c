/*
 * Plain row object for one member of the members table: an id, a name, a description and a member
 * uid, with a getter and setter for each and a toString that prints all four.
 */
package com.caltator.woodphone.patrol.db.model;

/**
 * Row object of the members table: one group member (a station) known by its uid.
 */
public class VGTMembers {

	/**
	 * Boxed Long, so it stays null on a new object until set_id is called.
	 */
	private Long _id;

	private String name;

	private String description;

	/**
	 * Held as free text. The setter checks no format and accepts null.
	 */
	private String member_uid;

	public Long get_id() {
		return _id;
	}

	public void set_id(Long _id) {
		this._id = _id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMember_uid() {
		return member_uid;
	}

	public void setMember_uid(String member_uid) {
		this.member_uid = member_uid;
	}

	@Override
	public String toString() {
		// Null fields print as the word null.
		return "VGTMembers [_id=" + _id + ", name=" + name + ", description="
				+ description + ", member_uid=" + member_uid + "]";
	}
}
