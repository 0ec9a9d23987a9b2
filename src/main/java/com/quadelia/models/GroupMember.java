package com.quadelia.models;

/**
 * One member of a group, as GroupMembersDatabase stores it (same ten columns, same order).
 */
public class GroupMember {

	String groupcode = "";
	String usercode = "";
	String username = "";
	String firstname = "";
	String lastname = "";
	String avatar = "";
	String mood = "";
	String moodcode = "";
	String status = "";
	String permission = "";
	/**
	 * color, letter and isChecked are not taken by the constructor. They are public, set after
	 * construction, and color defaults to "0".
	 */
	public String color = "0";
	public String letter = "";
	public boolean isChecked = false;

	/**
	 * Arguments follow GroupMembersDatabase's column order. All ten are Strings, so a swapped pair
	 * still compiles.
	 */
	public GroupMember(String _groupcode, String _usercode, String _username, String _firstname, String _lastname,
			String _avatar, String _mood, String _moodcode, String _status, String _permission) {
		this.groupcode = _groupcode;
		this.usercode = _usercode;
		this.username = _username;
		this.firstname = _firstname;
		this.lastname = _lastname;
		this.avatar = _avatar;
		this.mood = _mood;
		this.moodcode = _moodcode;
		this.status = _status;
		this.permission = _permission;
	}

	public String getUserCode() {
		return usercode;
	}

	public String getUserName() {
		return username;
	}

	public String getFirstName() {
		return firstname;
	}

	public String getLastName() {
		return lastname;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getColor() {
		return color;
	}
}
