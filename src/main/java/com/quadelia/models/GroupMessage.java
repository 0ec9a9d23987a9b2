/*
 * Holds one group-chat message as strings, plus display fields for color, name and avatar. The
 * creation time is kept as text holding epoch seconds. getCreatedOn parses that text to a number.
 * getDate turns it into a 12-hour clock label, or "Sending.." when it is "0". getMode tells a
 * photo from a plain chat by an <img> prefix on the content.
 */
package com.quadelia.models;

import java.util.Calendar;

public class GroupMessage {

	String groupCode;
	String messageId;
	String messageType;
	String fromUserCode;
	String replyTo;
	String content;
	String createdOn;
	String moodCode;
	String status;
	public int color = 0;
	public String displayName = "";
	public String avatar = "omt";
	String tags = "";

	public GroupMessage(String _groupCode, String _messageId, 
			String _messageType,  String _fromUserCode,  String _replyTo,
			String _content,  String _createdOn,  String _moodCode,  
			String _status) {
		this.groupCode = _groupCode;
		this.messageId = _messageId;
		this.messageType = _messageType;
		this.fromUserCode = _fromUserCode;
		this.replyTo = _replyTo;
		this.content = _content;
		this.createdOn = _createdOn;
		this.moodCode = _moodCode;
		this.status = _status;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getFromUserCode() {
		return fromUserCode;
	}

	public void setFromUserCode(String fromUserCode) {
		this.fromUserCode = fromUserCode;
	}

	public String getReplyTo() {
		return replyTo;
	}

	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * The stored text is parsed on every call. A null or non-numeric createdOn throws
	 * NumberFormatException instead of returning null.
	 */
	public Long getCreatedOn() {
		Long date = Long.parseLong(this.createdOn);
		return date;
	}

	public void setCreatedOn(String createdOn) {
		this.createdOn = createdOn;
	}

	public String getMoodCode() {
		return moodCode;
	}

	public void setMoodCode(String moodCode) {
		this.moodCode = moodCode;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	public String getDate()
	{
		String converted = "";
		
		// createdOn must not be null, because this check runs before the try. The value "0" marks
		// a message that has no server time yet.
		if(this.createdOn.equalsIgnoreCase("0"))
		{
			converted = "Sending..";
		}
		else
		{
			// A non-numeric createdOn is caught here and leaves the label empty.
			try
			{
				String date = this.createdOn;
				
				Calendar cal=Calendar.getInstance();
			    // createdOn holds seconds, so multiplying by 1000 gives the milliseconds Calendar
			    // expects. Fields are then read in the default time zone.
			    cal.setTimeInMillis(Long.parseLong(date)*1000);
			    
			    
			    String meridian = "am";
			    int hour = cal.get(Calendar.HOUR_OF_DAY);

			    
			    // Hours 12 to 23 get pm, but only 13 to 23 have 12 subtracted. So 12:30 shows as
			    // 12:30pm and 15:07 as 3:07pm.
			    if(cal.get(Calendar.HOUR_OF_DAY)>11)
			    {
			    	meridian = "pm";
			    }
			    if(cal.get(Calendar.HOUR_OF_DAY) > 12)
			    {
			    	hour = hour - 12;
			    }
			    
			    String minute = ""+cal.get(Calendar.MINUTE);
			    // Minutes below 10 get a leading zero, so minute 5 prints as "05".
			    if(cal.get(Calendar.MINUTE)<10)
			    {
			    	minute = "0"+cal.get(Calendar.MINUTE);
			    }
				   
				converted = ""+hour+":"+minute+meridian;
			}
			catch(Exception ex)
			{
				
			}
		}
		
		return converted;
		
	}
	
	public String getMode()
	{
		String message = this.content;
		
		// Content needs more than six characters to count as a photo, so "<img>" alone is still
		// Chat. Only the first five characters are compared, ignoring case, so "<IMG>abc" gives
		// Photo. A null content throws here.
		if(message.length()>6)
		{
			if(message.substring(0, 5).equalsIgnoreCase("<img>"))
			{
				return "Photo";
			}
			else
			{
				return "Chat";
			}
		}
		else
		{
			return "Chat";
		}
		
	}

}
