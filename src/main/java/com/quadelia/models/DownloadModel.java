package com.quadelia.models;

/**
 * One queued download as DownloadDatabase.getItem reads it.
 */
public class DownloadModel {

	String resourcecode;
	String timestamp;
	String url;
	String status;
	String folder;

	/**
	 * Arguments follow the order DownloadDatabase.getItem passes them. Only the resource code and
	 * folder have getters.
	 */
	public DownloadModel(String _resourcecode, String _timestamp, String _url,
			String _status, String _folder) {
		this.resourcecode = _resourcecode;
		this.timestamp = _timestamp;
		this.url = _url;
		this.status = _status;
		this.folder = _folder;
	}

	public String getResourceCode() {
		return resourcecode;
	}

	public String getFolder() {
		return folder;
	}
}
