/*
 * Pairs an id with a list of chat messages; the full constructor copies the given elements into
 * this item's own list.
 */
package com.quadelia.models;

import java.util.ArrayList;
import java.util.List;

public class FastCacheItem {
	public String id = "";
	public List<chatModel> messages = new ArrayList<chatModel>();
	
	public FastCacheItem(String _id, List<chatModel> _messages)
	{
		this.id = _id;
		this.messages.clear();
		this.messages.addAll(_messages);		
	}
	
	public FastCacheItem()
	{
	}
}
