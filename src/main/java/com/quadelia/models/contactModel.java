package com.quadelia.models;

/**
 * One contact as the lists, chips and chat screens show it. Field order follows the constructor
 * calls in ContactsDatabase and OmtContactsDatabase.
 */
public class contactModel {

	public String mobile = "";
	String username = "";
	String firstname = "";
	String lastname = "";
	String email = "";
	String snippet = "";
	String path = "";
	/**
	 * status defaults to "false" and color to "0" rather than "". A contact made with the empty
	 * constructor gives "false" from getOnline() and "0" from getColor().
	 */
	String status = "false";
	String type = "";
	String id = "";
	public String mobileclean = "";
	String bitmap = "";
	String stat = "";
	String contactstatus = "";
	public String tags = "";
	public String letter = "";
	public String color = "0";
	public String isFavorite = "false";
	public String listId = "";
	public String mood = "";
	public String additionalnumbers = "";
	public boolean isChecked = false;

	public contactModel() {
	}

	public contactModel(String _mobile, String _username, String _firstname, String _lastname, String _email,
			String _snippet, String _path, String _status, String _type, String _id, String _mobileclean,
			String _bitmap, String _stat, String _contactstatus) {
		this.mobile = _mobile;
		this.username = _username;
		this.firstname = _firstname;
		this.lastname = _lastname;
		this.email = _email;
		this.snippet = _snippet;
		this.path = _path;
		this.status = _status;
		this.type = _type;
		this.id = _id;
		this.mobileclean = _mobileclean;
		this.bitmap = _bitmap;
		this.stat = _stat;
		this.contactstatus = _contactstatus;
	}

	/**
	 * Adds tags and the tile letter and colour on top of the fourteen-argument form.
	 */
	public contactModel(String _mobile, String _username, String _firstname, String _lastname, String _email,
			String _snippet, String _path, String _status, String _type, String _id, String _mobileclean,
			String _bitmap, String _stat, String _contactstatus, String _tags, String _tileletter, String _tilecolor) {
		this(_mobile, _username, _firstname, _lastname, _email, _snippet, _path, _status, _type, _id, _mobileclean,
				_bitmap, _stat, _contactstatus);
		this.tags = _tags;
		this.letter = _tileletter;
		this.color = _tilecolor;
	}

	/**
	 * Copies every field, including the public ones set after construction. Strings are immutable,
	 * so sharing them ties the two objects to nothing.
	 */
	public contactModel(contactModel other) {
		this(other.mobile, other.username, other.firstname, other.lastname, other.email, other.snippet, other.path,
				other.status, other.type, other.id, other.mobileclean, other.bitmap, other.stat, other.contactstatus,
				other.tags, other.letter, other.color);
		this.isFavorite = other.isFavorite;
		this.listId = other.listId;
		this.mood = other.mood;
		this.additionalnumbers = other.additionalnumbers;
		this.isChecked = other.isChecked;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getUserName() {
		return username;
	}

	public String getFirstName() {
		return firstname;
	}

	public void setFirstName(String firstname) {
		this.firstname = firstname;
	}

	public String getLastName() {
		return lastname;
	}

	public void setLastName(String lastname) {
		this.lastname = lastname;
	}

	/**
	 * An empty part still leaves the space, and a null part shows as "null". Example: "Ana" and ""
	 * give "Ana ".
	 */
	public String getName() {
		return firstname + " " + lastname;
	}

	/**
	 * First and last name; a name made only of spaces gives the username (as InboxUpdater does).
	 */
	public String getDisplayName() {
		String displayName = getName();
		// Only spaces are stripped. Example: "" and "" give " ", which falls back to the username,
		// but null names give "null null" and are kept.
		if (displayName.replace(" ", "").equalsIgnoreCase("")) {
			displayName = username;
		}
		return displayName;
	}

	public String getEmail() {
		return email;
	}

	public String getSnippet() {
		return snippet;
	}

	public String getImgpath() {
		return path;
	}

	/**
	 * The online flag is the status field, "false" by default.
	 */
	public String getOnline() {
		return status;
	}

	public String getType() {
		return type;
	}

	public String getID() {
		return id;
	}

	public String getMobileclean() {
		return mobileclean;
	}

	/**
	 * Returns the bitmap field, held as a String.
	 */
	public String getPhoto() {
		return bitmap;
	}

	public String getContactstatus() {
		return contactstatus;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getLetter() {
		return letter;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
}
