package com.quadelia.models;

/**
 * A conversation id with its message count (the two columns of the conversations table).
 */
public class Conversation {

	String id;
	int count;

	/**
	 * There are no setters, so a changed count means building a new object.
	 */
	public Conversation(String id, int count) {
		this.id = id;
		this.count = count;
	}

	public String getId() {
		return id;
	}

	public int getCount() {
		return count;
	}
}
