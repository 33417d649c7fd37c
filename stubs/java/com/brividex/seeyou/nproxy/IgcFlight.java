// Part of the stand-in for the native flight engine, which is not served: an IGC flight file read into plain fields.
package com.brividex.seeyou.nproxy;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IgcFlight {
	public static class Fix {
		public int time; // seconds since midnight of the flight date, growing past 86400 after midnight
		public double lat, lon;
		public int pressAlt, gpsAlt;
	}

	public static class Point {
		public double lat, lon;
		public String name;
	}

	public String path;
	public final Map<String, String> header = new HashMap<>(); // by 3-letter code: DTE, PLT, GTY, GID, CID, CCL ...
	public final List<Fix> fixes = new ArrayList<>();
	public final List<Point> task = new ArrayList<>(); // declared task points (C records), takeoff and landing included
	public String declaration = ""; // the C record heading the declared task: C DDMMYY HHMMSS (declared) DDMMYY NNNN TT text

	public String get(String code) {
		String s = header.get(code);
		return s == null ? "" : s;
	}

	/** Flight date as DDMMYY, or "". */
	public String date() {
		String s = get("DTE").replaceAll("[^0-9]", "");
		return s.length() >= 6 ? s.substring(0, 6) : "";
	}

	static double coord(String s, int deg) { // DDMMmmmN or DDDMMmmmE
		double v = Integer.parseInt(s.substring(0, deg)) + Integer.parseInt(s.substring(deg, deg + 5)) / 60000.0;
		char h = s.charAt(deg + 5);
		return h == 'S' || h == 'W' ? -v : v;
	}

	public static IgcFlight read(String path) throws IOException {
		IgcFlight f = new IgcFlight();
		f.path = path;
		int day = 0, last = -1;
		try (BufferedReader r = new BufferedReader(new FileReader(path))) {
			for (String l; (l = r.readLine()) != null; ) {
				l = l.trim();
				if (l.startsWith("H") && l.length() >= 5) {
					int c = l.indexOf(':');
					f.header.put(l.substring(2, 5), (c > 0 ? l.substring(c + 1) : l.substring(5)).trim());
				} else if (l.startsWith("B") && l.length() >= 35) {
					try {
						Fix x = new Fix();
						int t = Integer.parseInt(l.substring(1, 3)) * 3600 + Integer.parseInt(l.substring(3, 5)) * 60 + Integer.parseInt(l.substring(5, 7));
						if (t < last) day += 86400;
						last = t;
						x.time = t + day;
						x.lat = coord(l.substring(7, 15), 2);
						x.lon = coord(l.substring(15, 24), 3);
						x.pressAlt = Integer.parseInt(l.substring(25, 30));
						x.gpsAlt = Integer.parseInt(l.substring(30, 35));
						f.fixes.add(x);
					} catch (NumberFormatException e) {
						// a damaged fix is skipped
					}
				} else if (l.startsWith("C") && l.length() >= 18 && "NS".indexOf(l.charAt(8)) >= 0 && "EW".indexOf(l.charAt(17)) >= 0) {
					try {
						Point p = new Point();
						p.lat = coord(l.substring(1, 9), 2);
						p.lon = coord(l.substring(9, 18), 3);
						p.name = l.substring(18).trim();
						f.task.add(p);
					} catch (NumberFormatException e) {
						// not a task point
					}
				} else if (l.startsWith("C") && f.declaration.isEmpty()) {
					f.declaration = l;
				}
			}
		}
		if (f.fixes.isEmpty()) throw new IOException("No fixes (B records) in " + path);
		return f;
	}
}
