/*
 * Holds one group's list-row data: id, name, last-message snippet, an unread flag, several
 * settings kept as strings, and avatar and cover image values. The full constructor turns any
 * snippet containing <img> into "Photo". It also computes readableTime once from the timestamp
 * through the shared databank instance, leaving it empty if that call throws. The one-argument
 * constructor sets only type and leaves every other field at its default.
 */
package com.quadelia.models;

import com.quadelia.singletons.databank;

public class GroupModel {
	
	/**
	 * Starts null; only setGroupMembers assigns it.
	 */
	String[] groupMembers;
	String groupId = "";
	String groupName = "";
	String groupSnippet = "";
	public boolean isunread = false;
	public String readableTime = "";
	String groupPrivacy = "";
	String memberVisibility = "";
	String notification = "";
	String permission = "";
	String wallStatus = "";
	public String avatar = "";
	public String coverphoto = "";
	public String type = "";

	public String getGroupSnippet() {
		return groupSnippet;
	}

	public void setGroupSnippet(String groupSnippet) {
		this.groupSnippet = groupSnippet;
	}

	/**
	 * The constructor passes this to databank as its decimal text to build readableTime.
	 * setTimestamp does not refresh readableTime.
	 */
	long timestamp ;

    public GroupModel(String _type) {
        this.type = _type;
    }

	public GroupModel(String _groupId, String _groupName, String _groupSnippet, long _timestamp, boolean _isread,
                      String _groupPrivacy, String _memberVisibility, String _notification, String _permission, String _wallStatus,
                      String _avatar, String _coverPhoto) {
		
		// contains matches <img> anywhere in the snippet, not just as a prefix as
		// GroupMessage.getMode does. A null snippet throws here.
		if(_groupSnippet.contains("<img>"))
		{
			_groupSnippet="Photo";
		}
		
		this.groupId = _groupId;
		this.groupName = _groupName;
		this.groupSnippet = _groupSnippet;
		this.timestamp = _timestamp;
		// If databank fails, the exception is swallowed so construction finishes with an empty
		// readableTime.
		try {
            this.readableTime = databank.getInstance().convertoToReadTimeReadable("" + _timestamp);
        }catch (Exception exc){

        }
		// The _isread argument is stored unchanged in isunread.
		this.isunread = _isread;
		this.groupPrivacy = _groupPrivacy;
		this.memberVisibility = _memberVisibility;
		this.notification = _notification;
		this.permission = _permission;
		this.wallStatus = _wallStatus;
		this.avatar = _avatar;
		this.coverphoto = _coverPhoto;

	}
	
	public String getType() {
        return type;
    }
	
	public String getGroupPrivacy() {
		return groupPrivacy;
	}

	public void setGroupPrivacy(String groupPrivacy) {
		this.groupPrivacy = groupPrivacy;
	}

	public String getMemberVisibility() {
		return memberVisibility;
	}

	public void setMemberVisibility(String memberVisibility) {
		this.memberVisibility = memberVisibility;
	}

	public String getNotification() {
		return notification;
	}

	public void setNotification(String notification) {
		this.notification = notification;
	}

	public String getWallStatus() {
		return wallStatus;
	}

	public void setWallStatus(String wallStatus) {
		this.wallStatus = wallStatus;
	}

	public String getPermission() {
		return permission;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	
	public String[] getGroupMembers() {
		return groupMembers;
	}

	public void setGroupMembers(String[] groupMembers) {
		this.groupMembers = groupMembers;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

}
