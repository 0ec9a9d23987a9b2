package com.quadelia.backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the stand-in API server (see StandInBackend): pictures. sendphoto.php and
 * sendgroupphoto.php keep the Base64 JPEG the app sends to a contact or a group as a resource
 * (ResourceUploader); getresourceurl.php answers where a resource is fetched from and GET
 * resources/<code>.jpg serves its bytes (ResourceDownloader). Pictures are kept in Pictures, which
 * other areas may add to as well.
 */
public class ResourceEndpoints implements StandInBackend.EndpointGroup {

	public static class Picture {
		public String code;
		/** usercode of the sender. */
		public String owner;
		/** usercode of the contact, or group code, it was sent to ("" when none). */
		public String target;
		public boolean toGroup;
		public String resourcetype;
		public String permissiontype;
		public byte[] data;
	}

	/** The pictures the server keeps, by resource code. */
	public static class Pictures {
		public final Map<String, Picture> byCode = new LinkedHashMap<String, Picture>();

		/** Keeps the bytes under a new resource code and returns the picture. */
		public synchronized Picture add(State state, String owner, String target, boolean toGroup, byte[] data) {
			Picture picture = new Picture();
			picture.code = state.letters(12);
			picture.owner = owner;
			picture.target = target;
			picture.toGroup = toGroup;
			picture.resourcetype = "JPG";
			picture.permissiontype = "A";
			picture.data = data;
			byCode.put(picture.code, picture);
			return picture;
		}

		public synchronized Picture get(String code) {
			return byCode.get(code);
		}
	}

	@Override
	public void register(StandInBackend backend) {
		backend.on("/sendphoto.php", (r, s) -> sendPhoto(r, s, false));
		backend.on("/sendgroupphoto.php", (r, s) -> sendPhoto(r, s, true));
		backend.on("/getresourceurl.php", this::getResourceUrl);
		backend.on("/resources/", this::serve);
	}

	/**
	 * sessionid, resourcetype, permissiontype, data (Base64 JPEG), contactusercode (a user, or a
	 * group code for sendgroupphoto.php) → ResourceCode.
	 */
	Reply sendPhoto(Request r, State s, boolean toGroup) throws JSONException {
		State.User user = s.userBySession(r.get("sessionid"));
		if (user == null) {
			return Reply.json(Reply.result(false, Reply.SESSION_FAILED, Reply.SESSION_INVALID));
		}
		String target = r.get("contactusercode", "");
		if (target.length() == 0 || (!toGroup && !s.users.containsKey(target))) {
			return Reply.json(Reply.result(false, "Contact not found.", Reply.NOT_FOUND));
		}
		byte[] data;
		try {
			data = Base64.getDecoder().decode(r.get("data", ""));
		} catch (IllegalArgumentException e) {
			data = new byte[0];
		}
		if (data.length == 0) {
			return Reply.json(Reply.result(false, "No picture received.", Reply.MISSING));
		}
		Picture picture = s.area(Pictures.class).add(s, user.usercode, target, toGroup, data);
		picture.resourcetype = r.get("resourcetype", "JPG");
		picture.permissiontype = r.get("permissiontype", "A");
		JSONObject json = Reply.result(true, "Photo sent.", Reply.OK);
		json.put("ResourceCode", picture.code);
		return Reply.json(json);
	}

	/** sessionid, resourcecode, height, width → URL of the picture's bytes. */
	Reply getResourceUrl(Request r, State s) throws JSONException {
		if (s.userBySession(r.get("sessionid")) == null) {
			return Reply.json(Reply.result(false, Reply.SESSION_FAILED, Reply.SESSION_INVALID));
		}
		Picture picture = s.area(Pictures.class).get(r.get("resourcecode", ""));
		if (picture == null) {
			return Reply.json(Reply.result(false, "Resource not found.", Reply.NOT_FOUND));
		}
		JSONObject json = Reply.result(true, "", Reply.OK);
		json.put("URL", r.baseUrl + "resources/" + picture.code + ".jpg");
		return Reply.json(json);
	}

	/** GET resources/<code>.jpg → the picture's bytes. */
	Reply serve(Request r, State s) {
		String code = r.rest.endsWith(".jpg") ? r.rest.substring(0, r.rest.length() - 4) : r.rest;
		Picture picture = s.area(Pictures.class).get(code);
		if (picture == null) {
			return Reply.text(404, "No resource " + r.rest);
		}
		return Reply.bytes(picture.data, "image/jpeg");
	}
}
