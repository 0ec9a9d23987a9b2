package com.quadelia.models;

/**
 * One inbox row: a conversation partner with the last snippet, its date and the unread count.
 */
public class InboxModel {

	String name;
	String id;
	String mobile;
	String type;
	String snippet;
	String date;
	String online;
	/**
	 * Like online and date, the unread count is kept as text.
	 */
	String unread;
	String imgpath;
	String letter;
	String color;

	public InboxModel(String _name, String _id, String _mobile, String _type,
			String _snippet, String _date, String _online, String _unread,
			String _imgpath, String _letter, String _color) {
		this.name = _name;
		this.id = _id;
		this.mobile = _mobile;
		this.type = _type;
		this.snippet = _snippet;
		this.date = _date;
		this.online = _online;
		this.unread = _unread;
		this.imgpath = _imgpath;
		this.letter = _letter;
		this.color = _color;
	}

	public String getDate() {
		return date;
	}

	/**
	 * The date is the only field that can change after construction.
	 */
	public void setDate(String date) {
		this.date = date;
	}
}
