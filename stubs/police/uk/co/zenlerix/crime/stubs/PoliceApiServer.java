// Stand-in for the police data API (data.police.uk): serves its four calls from a JSON data file on loopback.
package uk.co.zenlerix.crime.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data file: {"crimes":[crime,...],"neighbourhoods":[details + "force","id","boundary":[[lat,lng],...],...]}.
 * The file is read again for each request. Bad requests (IllegalArgumentException) answer 400.
 */
public class PoliceApiServer implements HttpHandler {
	private static final int MAX_CRIMES = 10000;
	private static final double MILE_M = 1609.344;

	private final File dataFile;
	private final HttpServer server;

	private PoliceApiServer(File dataFile) throws IOException {
		this.dataFile = dataFile;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public static PoliceApiServer start(File dataFile) throws IOException {
		return new PoliceApiServer(dataFile);
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		System.out.println(start(new File(args[0])).baseUrl());
	}

	/**
	 * No rate limit is kept here, while the real API answers 429 once a client goes past its
	 * limit.
	 */
	@Override
	public void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String body = null;
		try {
			// Only GET is served, so any other method answers 400; the real API also takes POST,
			// where a long poly goes in the form body.
			if (!"GET".equals(ex.getRequestMethod())) {
				throw new IllegalArgumentException("method");
			}
			body = route(ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()));
		} catch (IllegalArgumentException e) {
			code = 400;
		} catch (Status s) {
			code = s.code;
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
		}
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		byte[] out = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private String route(String path, Map<String, String> q) throws Exception {
		if (path == null || !path.startsWith("/api/")) {
			throw new IllegalArgumentException("path");
		}
		String[] seg = path.substring(5).split("/");
		JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		JSONArray crimes = list(data, "crimes");
		if (seg.length == 1 && seg[0].equals("crimes-street-dates")) {
			JSONArray res = new JSONArray();
			for (String m : months(crimes).descendingSet()) {
				// Every month lists no forces under stop-and-search here; the real API names the
				// forces that have data for that month.
				res.put(new JSONObject().put("date", m).put("stop-and-search", new JSONArray()));
			}
			return res.toString();
		}
		if (seg.length == 2 && seg[0].equals("crimes-street") && seg[1].equals("all-crime")) {
			return allCrime(crimes, q);
		}
		JSONArray hoods = list(data, "neighbourhoods");
		if (seg.length == 1 && seg[0].equals("locate-neighbourhood")) {
			double[] p = pair(req(q, "q"));
			for (int i = 0; i < hoods.length(); i++) {
				JSONObject n = hoods.getJSONObject(i);
				JSONArray b = n.getJSONArray("boundary");
				double[][] poly = new double[b.length()][];
				for (int k = 0; k < b.length(); k++) {
					poly[k] = new double[] {b.getJSONArray(k).getDouble(0), b.getJSONArray(k).getDouble(1)};
				}
				if (inside(poly, p[0], p[1])) {
					return new JSONObject().put("force", String.valueOf(n.get("force")))
							.put("neighbourhood", String.valueOf(n.get("id"))).toString();
				}
			}
			throw new Status(404);
		}
		if (seg.length == 2 && !seg[0].isEmpty() && !seg[1].isEmpty()) {
			for (int i = 0; i < hoods.length(); i++) {
				JSONObject n = hoods.getJSONObject(i);
				if (seg[0].equals(String.valueOf(n.opt("force"))) && seg[1].equals(String.valueOf(n.opt("id")))) {
					// The stored entry goes out whole, with its force, id and boundary keys, which
					// the real details call does not return.
					return n.toString();
				}
			}
			throw new Status(404);
		}
		// Further paths, such as a neighbourhood's boundary, team or events, answer 400 here,
		// while the real API serves them.
		throw new IllegalArgumentException("path");
	}

	private String allCrime(JSONArray crimes, Map<String, String> q) throws Exception {
		String date = q.get("date");
		if (date == null) {
			TreeSet<String> m = months(crimes);
			date = m.isEmpty() ? "" : m.last();
		} else if (!date.matches("\\d{4}-\\d{2}")) {
			throw new IllegalArgumentException("date");
		}
		double[][] poly = null;
		double[] centre = null;
		if (q.containsKey("poly")) {
			String[] parts = q.get("poly").split(":");
			if (parts.length < 3) {
				throw new IllegalArgumentException("poly");
			}
			poly = new double[parts.length][];
			for (int i = 0; i < parts.length; i++) {
				poly[i] = pair(parts[i]);
			}
		} else {
			centre = new double[] {num(req(q, "lat")), num(req(q, "lng"))};
		}
		JSONArray res = new JSONArray();
		for (int i = 0; i < crimes.length(); i++) {
			JSONObject c = crimes.getJSONObject(i);
			if (!date.equals(c.getString("month"))) {
				continue;
			}
			JSONObject l = c.getJSONObject("location");
			double lat = l.getDouble("latitude");
			double lng = l.getDouble("longitude");
			if (poly != null ? inside(poly, lat, lng) : distance(centre[0], centre[1], lat, lng) <= MILE_M) {
				res.put(c);
			}
		}
		if (res.length() > MAX_CRIMES) {
			throw new Status(503);
		}
		return res.toString();
	}

	private static TreeSet<String> months(JSONArray crimes) throws Exception {
		TreeSet<String> m = new TreeSet<>();
		for (int i = 0; i < crimes.length(); i++) {
			m.add(crimes.getJSONObject(i).getString("month"));
		}
		return m;
	}

	private static JSONArray list(JSONObject data, String key) {
		JSONArray a = data.optJSONArray(key);
		return a == null ? new JSONArray() : a;
	}

	/** Ray casting with y = latitude, x = longitude. */
	private static boolean inside(double[][] poly, double lat, double lng) {
		boolean in = false;
		for (int i = 0, j = poly.length - 1; i < poly.length; j = i++) {
			double yi = poly[i][0], xi = poly[i][1], yj = poly[j][0], xj = poly[j][1];
			if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) {
				in = !in;
			}
		}
		return in;
	}

	/** Haversine distance in metres. */
	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	private static double[] pair(String s) {
		String[] p = s.split(",", -1);
		if (p.length != 2) {
			throw new IllegalArgumentException("pair");
		}
		return new double[] {num(p[0]), num(p[1])};
	}

	private static double num(String s) {
		double d = Double.parseDouble(s.trim());
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			throw new IllegalArgumentException("number");
		}
		return d;
	}

	private static String req(Map<String, String> q, String key) {
		String v = q.get(key);
		if (v == null || v.isEmpty()) {
			throw new IllegalArgumentException(key);
		}
		return v;
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				if (kv.isEmpty()) {
					continue;
				}
				int e = kv.indexOf('=');
				String k = URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), "UTF-8");
				q.put(k, e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
			}
		}
		return q;
	}

	/** An HTTP status answered with an empty body. */
	private static class Status extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Status(int code) {
			this.code = code;
		}
	}
}
