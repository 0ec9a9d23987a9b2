package com.quadelia.models;

/**
 * One queued upload as UploadDatabase.getItem reads it.
 */
public class UploadModel {

	String target;
	String data;
	String resourcecode;
	String timestamp;
	String url;
	String status;
	String folder;

	/**
	 * Parameter order follows UploadDatabase.getItem. All seven are Strings, so a swapped pair
	 * still compiles and mixes fields up.
	 */
	public UploadModel(String _target, String _data, String _resourcecode,
			String _timestamp, String _url, String _status, String _folder) {
		this.target = _target;
		this.data = _data;
		this.resourcecode = _resourcecode;
		this.timestamp = _timestamp;
		this.url = _url;
		this.status = _status;
		this.folder = _folder;
	}

	public String getData() {
		return data;
	}

	public String getTarget() {
		return target;
	}
}
