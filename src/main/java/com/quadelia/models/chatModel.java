/*
 * Holds one chat message and builds its display label in the constructor. Separator rows get a day
 * label: Yesterday, Today, or "Month day, year" with the current year dropped. Other rows get a
 * 12-hour clock time from the epoch-seconds timestamp. Rows whose message is "omtmodechange"
 * instead get a channel label chosen from via. A fractional part on a timestamp is cut off before
 * parsing.
 */
package com.quadelia.models;

import com.quadelia.utilities.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class chatModel {	
	
	private String message;
	private String owner;
	private String date;
	private String fullreaddate;

    private String tags = "";
    private String messagetype = "";
	private Long timestamp;
    /**
     * Starts at 0, and nothing in this class changes it, so getSortvalue returns 0 unless set
     * elsewhere.
     */
    private Long sortvalue = 0l;
	private String readstatus;
	private String readtime;
	private String type;
	private String via;
	private String mid;
	/**
	 * Set true in the constructor only when via is "cross", ignoring case.
	 */
	public boolean isFree = false;

	public String getMid() {
		return mid;
	}
	public void setMid(String midvalue) {
		mid = midvalue;
	}

	public String getVia() {
		return via;
	}
	public void setVia(String via) {
		this.via = via;
	}

	public Long getTimestamp() {
		return timestamp;
	}
	
	public Long getSortvalue(){ return sortvalue; }
    public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}
	
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	
	public String getOwner() {
		return owner;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	
	public String getDate() {
		return date;	}
	public void setDate(String date) {
		this.date = date;
	}
	
	/**
	 * via, owner and message must not be null. A non-separator row also needs a non-null
	 * timestamp, and an omt mode-change row a non-null type, otherwise construction throws.
	 */
	public chatModel(String message, String owner, String date, Long timestamp, String via, String mid,
                     String readstatus, String readtime, String type) {
		
		if(via.equalsIgnoreCase("cross"))
		{
			isFree = true;
		}
		this.message = message;
		this.owner = owner;

        //date field contains human digestable readable date
        if(owner.equalsIgnoreCase("separator"))
        {
            // Separator rows take their label from the date argument, read as epoch-seconds text,
            // not from timestamp.
            this.date = convertoToFullDate(date);
        }
        else
        {
            this.date = convertoToReadable(timestamp.toString());
        }

        // This replaces whichever label was set above. A via outside sms, smscross, cross and omt
        // leaves the label empty, and an omt row of type image shows Photo.
        if(message.equalsIgnoreCase("omtmodechange"))
        {
            this.date = "";
            if(via.equalsIgnoreCase("sms"))
            {
                this.date = "SMS";
            }
            if(via.equalsIgnoreCase("smscross"))
            {
                this.date = "txt";
            }
            if(via.equalsIgnoreCase("cross"))
            {
                this.date = "txt";
            }
            if(via.equalsIgnoreCase("omt"))
            {
                this.date = "Chat";
                if(type.equalsIgnoreCase("image"))
                    this.date = "Photo";
            }
        }

		// The label is built before these fields are stored and is not recomputed by later setter
		// calls.
		this.timestamp = timestamp;
		this.via = via;
		this.mid = mid;
		this.readstatus = readstatus;
		this.readtime = readtime;
		this.type = type;
		
	}

	/**
	 * Formats epoch seconds as hour:minutes with am or pm in the default time zone. Any parse
	 * failure propagates to the caller.
	 */
	private String convertoToReadable(String date) {
		String converted = "";
		// "1" is this class's not-yet-sent marker, whereas GroupMessage uses "0".
		if(date.equalsIgnoreCase("1"))
		{
			converted = "Sending..";
		}
		else
		{
		    if(date.contains("."))
            {
                try {
                    // Splitting on a literal dot keeps the whole-second part, so "1712.75" becomes
                    // "1712".
                    date = date.split("\\.")[0];
                }catch (Exception exc){

                }
            }
			
			Calendar cal=Calendar.getInstance();
		    // Unlike GroupMessage.getDate, a non-numeric value is not caught here and aborts the
		    // constructor.
		    cal.setTimeInMillis(Long.parseLong(date)*1000);
		    
		    String meridian = "am";
		    int hour = cal.get(Calendar.HOUR_OF_DAY);

		    
		    // Hours 12 to 23 get pm, and only 13 to 23 drop 12, so 12:30 stays 12:30pm and 15:07
		    // becomes 3:07pm.
		    if(cal.get(Calendar.HOUR_OF_DAY)>11)
		    {
		    	meridian = "pm";
		    }
		    if(cal.get(Calendar.HOUR_OF_DAY) > 12)
		    {
		    	hour = hour - 12;
		    }
		    
		    String minute = ""+cal.get(Calendar.MINUTE);
		    if(cal.get(Calendar.MINUTE)<10)
		    {
		    	minute = "0"+cal.get(Calendar.MINUTE);
		    }
			   
			converted = ""+hour+":"+minute+meridian;
		}
		
		return converted;
	}
	
	/**
	 * Null, empty, blank, "na" and "null" all yield an empty label, and "Sending.." passes through
	 * unchanged. Any other value is read as epoch seconds and labelled by day.
	 */
	private String convertoToFullDate(String date) {

        String converted = "";

        if(date == null)
        {
            converted = "";
        }else if(date!=null && (date.length()==0 || date == null || date.toLowerCase().equalsIgnoreCase("na") || date.toLowerCase().equalsIgnoreCase("null")))
        {
            converted ="";
        }
        else if(date!=null && date.length()>0 && date.trim().equalsIgnoreCase(""))
        {
            converted = "";
        }
        else if(date.equalsIgnoreCase("Sending.."))
		{
			converted = date;
		}
		else
		{
            if(date.contains("."))
            {
                try {
                    date = date.split("\\.")[0];
                }catch (Exception exc){

                }
            }
			Calendar c1 = Calendar.getInstance();
            // c1 is now minus one day. Comparing both YEAR and DAY_OF_YEAR keeps the Yesterday
            // test correct across a new year.
            c1.add(Calendar.DAY_OF_YEAR, -1);

            Calendar ct = Calendar.getInstance();

			Calendar c2 = Calendar.getInstance();
            // A non-numeric date throws here, before the Yesterday and Today checks.
            c2.setTimeInMillis(Long.parseLong(date)*1000);

            Log.e("DCOMPARO", "DCOMPARO:" + message  + ":" +date);
            Log.e("DCOMPARO", "DCOMPARO:" + message  +":"+ c1.get(Calendar.YEAR) + "=" + c2.get(Calendar.YEAR));
            Log.e("DCOMPARO", "DCOMPARO:" + message  +":"+ c1.get(Calendar.DAY_OF_YEAR) + "=" + c2.get(Calendar.DAY_OF_YEAR));

            // Yesterday is tested before Today; each needs an exact calendar-day match.
            if( (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) ) &&  (c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR))){
                converted = "Yesterday";
            } else if( (ct.get(Calendar.YEAR) == c2.get(Calendar.YEAR) ) &&  	  (ct.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR))){
                converted = "Today";
            }else{
                Calendar cal=Calendar.getInstance();
                try {
                    cal.setTimeInMillis(Long.parseLong(date) * 1000);
                }catch (Exception exc){
                    return converted;
                }

                Log.e("CONVERTING TIMESTAMP:", date);
	    
			    int hour = cal.get(Calendar.HOUR_OF_DAY);
			    
			    // "MMMM" gives the full month name in the default locale.
			    SimpleDateFormat month_date = new SimpleDateFormat("MMMM");
			    String month_name = month_date.format(cal.getTime());
			    
			    String year = cal.get(Calendar.YEAR)+"";
			    String day = cal.get(Calendar.DAY_OF_MONTH)+"";

			    
			    if(cal.get(Calendar.HOUR_OF_DAY)>11)
			    {
			    }
			    if(cal.get(Calendar.HOUR_OF_DAY) > 12)
			    {
			    	hour = hour - 12;
			    }


                int cyear = Calendar.getInstance().get(Calendar.YEAR);

			    converted = ""+month_name+" "+day+", "+year;

                // A label in the current year keeps only month and day; other years keep their ",
                // year" suffix.
                converted = converted.replace(", " + cyear, "");
            }
	}		
		
		return converted;
	}
	public String getReadstatus() {
		return readstatus;
	}
	public void setReadstatus(String readstatus) {
		this.readstatus = readstatus;
	}
	public String getReadtime() {
		return readtime;
	}
	public void setReadtime(String readtime) {
		this.readtime = readtime;
	}
	
	
	public String getFullReadDate() {
		return fullreaddate;	}
	public void setFullReadDate(String fulldate) {
		this.fullreaddate = fulldate;
	}
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

    public String getTags() {
        return tags;
    }

    public void setTags(String _tags) {
        this.tags = _tags;
    }

    public String getMessagetype() {
        return messagetype;
    }

    public void setMessagetype(String messagetype) {
        this.messagetype = messagetype;
    }
}
