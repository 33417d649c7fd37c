// Stand-in for the cloud client library, which is not served: a flight's metadata, read from its
// IGC file (H records by their three-letter code, e.g. PLT pilot; duration from the B records).
package com.brividex.cloud;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Properties;

public class CJMetaFlight {
	final Properties p = new Properties();

	CJMetaFlight(Properties from) { p.putAll(from); }

	String get(String key) { return p.getProperty(key, ""); }

	/** The flight date as yyyy-mm-dd (from HFDTE), or "". */
	public String getDate() {
		String d = get("DTE").replaceAll("[^0-9]", "");
		if (d.length() < 6) return "";
		return (d.charAt(4) < '8' ? "20" : "19") + d.substring(4, 6) + "-" + d.substring(2, 4) + "-" + d.substring(0, 2);
	}
	public String getPilot() { return get("PLT"); }
	public String getGlider() { return get("GTY"); }
	public String getRegistration() { return get("GID"); }
	public String getCompetitionId() { return get("CID"); }
	public String getCompetitionClass() { return get("CCL"); }
	/** The label (folder path) the flight is stored under in the cloud, "" for none. */
	public String getLabel() { return get("label"); }
	/** Seconds from the first to the last fix. */
	public long getDuration() { return Long.parseLong(p.getProperty("duration", "0")); }
	/** The optimizations XML the cloud keeps for the flight, or null. */
	public String getOptimizations() { return p.getProperty("optimizations"); }
	public void setOptimizations(String xml) {
		if (xml == null) p.remove("optimizations"); else p.setProperty("optimizations", xml);
	}

	static CJMetaFlight read(File f) {
		CJMetaFlight m = new CJMetaFlight(new Properties());
		int first = -1, last = -1, day = 0;
		try (BufferedReader r = new BufferedReader(new FileReader(f))) {
			for (String l; (l = r.readLine()) != null; ) {
				if (l.startsWith("H") && l.length() > 5) {
					int c = l.indexOf(':');
					m.p.setProperty(l.substring(2, 5), (c > 0 ? l.substring(c + 1) : l.substring(5)).trim());
				} else if (l.startsWith("B") && l.length() > 7) {
					int t = Integer.parseInt(l.substring(1, 3)) * 3600 + Integer.parseInt(l.substring(3, 5)) * 60 + Integer.parseInt(l.substring(5, 7));
					if (t + day < last) day += 86400;
					last = t + day;
					if (first < 0) first = last;
				}
			}
		} catch (Exception e) {
			CTrace.Log("Can't read flight " + f + ": " + e);
		}
		m.p.setProperty("duration", String.valueOf(last - first));
		return m;
	}
}
