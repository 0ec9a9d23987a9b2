package com.quadelia.backend;

/**
 * Part of the stand-in API server (see StandInBackend): the app update. version.php (GET, the
 * URL databank.getVersionCheckURL() gives) answers the release in Release as plain text
 * "version<and>filename<and>version<and>description" (the last two only when the release has a
 * note; "<nl>" stands for a line break in it), as CheckAppVersionHandler and
 * AppVersionResponseHandler read it; resources/app.apk serves the release's package
 * (DownloadService, started by UpdateActivity).
 */
public class UpdateEndpoints implements StandInBackend.EndpointGroup {

	/** The release the server offers. */
	public static class Release {
		public String version = "1.0";
		public String filename = "app.apk";
		/** Release note; "" for none. */
		public String description = "";
		/** The package; null while none is published. */
		public byte[] apk;
		/** A slow server: milliseconds it waits before answering a package download. */
		public long stallMillis;
	}

	@Override
	public void register(StandInBackend backend) {
		backend.on("/version.php", this::version);
		backend.on("/resources/app.apk", this::download);
	}

	Reply version(Request r, State s) {
		Release release = s.area(Release.class);
		String text = release.version + "<and>" + release.filename;
		if (release.description.length() > 0) {
			text += "<and>" + release.version + "<and>" + release.description;
		}
		return Reply.text(200, text);
	}

	Reply download(Request r, State s) throws InterruptedException {
		Release release = s.area(Release.class);
		if (release.stallMillis > 0) {
			Thread.sleep(release.stallMillis);
		}
		if (release.apk == null) {
			return Reply.text(404, "No package published.");
		}
		return Reply.bytes(release.apk, "application/vnd.android.package-archive");
	}
}
