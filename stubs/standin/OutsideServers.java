/*
 * Stand-in for the outside servers the app talks to, answered by host behind StandInServer:
 * - the video host (videos.example) serves the files of one folder by name, with Range requests
 *   (206 from an offset, 416 from the end of the file, 404 for a missing file);
 * - www.youtube.com/watch answers with cookies, as the downloads fetch them first;
 * - the report server (report-server.example/report.jsp) takes the download reports;
 * - the ad server (ads.sdk-server.example), a plain stand-in: adMobileReq.do answers a new ad for a
 *   request that names its slot and device, adMobileExposure.do and adMobileExposure2.do take the
 *   exposure reports. StandInServer records every request, reports included.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

public class OutsideServers implements StandInServer.Handler {

	public static final String VIDEO_HOST = "videos.example";
	public static final String REPORT_HOST = "report-server.example";
	public static final String AD_HOST = "ads.sdk-server.example";

	private final File folder;
	private final AtomicInteger lastAdId = new AtomicInteger(100);
	private final AtomicInteger visitors = new AtomicInteger();

	public OutsideServers(File folder) {
		this.folder = folder;
	}

	@Override
	public Response answer(Request r) throws IOException {
		switch (r.host) {
		case VIDEO_HOST:
			return video(r);
		case "www.youtube.com":
			if (!r.path.equals("/watch")) break;
			return new Response(200, "<html><body>watch</body></html>")
					.header("set-cookie", "VISITOR=v" + visitors.incrementAndGet() + "; path=/")
					.header("set-cookie", "PREF=f2=8000000; path=/");
		case REPORT_HOST:
			if (!r.path.equals("/report.jsp")) break;
			return new Response(200, "OK");
		case AD_HOST:
			return ad(r);
		}
		return new Response(404, "Not Found");
	}

	private Response video(Request r) throws IOException {
		File file = new File(folder, new File(r.path).getName());
		if (!file.isFile()) {
			return new Response(404, "Not Found");
		}
		long length = file.length();
		InputStream in = new FileInputStream(file);
		String range = r.header("range");
		if (range == null || !range.startsWith("bytes=")) {
			return new Response(200, in, length).header("content-type", "video/mp4");
		}
		// The end of a range is ignored, so bytes=0-99 gets the whole rest of the file, and
		// bytes=-500 fails to parse and closes the connection unanswered; HTTP sends only the
		// asked bytes.
		long from = Long.parseLong(range.substring(6, range.indexOf('-')));
		if (from >= length) {
			in.close();
			return new Response(416, "").header("content-range", "bytes */" + length);
		}
		in.skip(from);
		return new Response(206, in, length - from).header("content-type", "video/mp4")
				.header("content-range", "bytes " + from + "-" + (length - 1) + "/" + length);
	}

	private Response ad(Request r) {
		switch (r.path) {
		case "/adMobileReq.do":
			// a slot and a device id are needed for an ad; without them there is none
			if (r.param("a") == null || r.param("b") == null) {
				return new Response(200, "");
			}
			// a banner 50 px high with an expand page 280 px high, shown for 15 seconds
			return new Response(200, "{\"a\":\"" + lastAdId.incrementAndGet() + "\",\"b\":15,\"d\":\"50,280\",\"f\":\"success\"}");
		case "/adMobileExposure.do":
		case "/adMobileExposure2.do":
			return new Response(200, "");
		}
		return new Response(404, "Not Found");
	}
}
