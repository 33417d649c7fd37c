// Part of the stand-in for the native flight engine, which is not served: statistics, phases, task and
// optimizations of the open flight (Engine.flight), answered as the XML the app's statistics and
// optimization screens read. Distances are great-circle (km); units metric.
package com.brividex.seeyou.nproxy;

import com.brividex.seeyou.SettingsOptimizationFragment;

import java.io.StringReader;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Derives from the fixes of Engine.flight its takeoff and landing, circling and straight phases,
 * an initial tow and the declared task, and answers the statistics and optimization requests as
 * XML strings. Each synchronized entry point first calls sync, which rebuilds this shared static
 * state only when Engine.flight has changed. Until then, optimization results and their fixes stay
 * cached by name; all but FreeDistance search a sample of at most MAX_POINTS fixes. A list handed
 * to SetFlightOptimizations takes the place of the engine's own in the listing.
 * FlightOptimizationToTask turns an optimization's fixes into the task that GetFlightStatistics
 * then reports.
 */
public class FlightAnalysis {
	static final double TAKEOFF_KMH = 20, RADIUS_KM = 1, CLOSE_KM = 2, TOW_M = 100;
	static final int MIN_CIRCLING = 20, WINDOW = 15, MAX_POINTS = 400;
	static final int LEFT = 1, RIGHT = 2, MIXED = 4, TOW = 0x10;
	/** The engine's groups: name, caption, then its optimizations as name, caption pairs. */
	static final String[][] GROUPS = {
			{"Free", "Free distance", "FreeDistance", "Free distance", "Free1TP", "Free distance via a turnpoint"},
			{"OutReturn", "Out and return", "OutAndReturn", "Out and return"},
			{"Triangle", "Triangle", "Triangle", "Triangle", "FaiTriangle", "FAI triangle"}};
	static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

	static class Task {
		String desc, decl = "", takeoff = "", landing = "";
		List<IgcFlight.Point> pts = new ArrayList<>();
	}

	// state of the open flight, rebuilt when Engine.flight changes
	static IgcFlight flight;
	static List<IgcFlight.Fix> fx;
	static LocalDate day;
	static int[] alt;
	static double[] track, turn, absTurn; // along-track km, cumulative heading change (deg, signed and absolute)
	static int takeoff, landing, soaring;
	static List<int[]> phases; // from, to, mode (3 circling, 4 straight), submode
	static Task declared, task;
	static double index;
	static Element own, cloud; // optimizations elements: the engine's own, and the one handed in from the cloud
	static Map<String, Map<String, String>> results;
	static Map<String, int[]> optPoints;
	static int[] dec; // fixes the optimizations search, at most MAX_POINTS
	static double[][] dm;

	static boolean sync() {
		if (Engine.flight == flight) return flight != null;
		flight = Engine.flight;
		results = new HashMap<>();
		optPoints = new HashMap<>();
		dec = null;
		index = 100;
		StringBuilder sb = new StringBuilder("<optimizations><index>100</index>");
		for (String[] g : GROUPS) {
			sb.append("<optimization_group name=\"").append(g[0]).append("\" caption=\"").append(g[1]).append("\">");
			for (int i = 2; i < g.length; i += 2)
				sb.append("<optimization name=\"").append(g[i]).append("\" caption=\"").append(g[i + 1]).append("\"/>");
			sb.append("</optimization_group>");
		}
		own = parse(sb.append("</optimizations>").toString());
		cloud = null;
		if (flight == null) return false;
		analyse();
		return true;
	}

	// ---------------- geometry and formatting ----------------

	static double dist(double la1, double lo1, double la2, double lo2) {
		double p1 = Math.toRadians(la1), p2 = Math.toRadians(la2), dp = p2 - p1, dl = Math.toRadians(lo2 - lo1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	static double d(int i, int j) {
		return dist(fx.get(i).lat, fx.get(i).lon, fx.get(j).lat, fx.get(j).lon);
	}

	static double dp(int i, IgcFlight.Point p) {
		return dist(fx.get(i).lat, fx.get(i).lon, p.lat, p.lon);
	}

	static double dp(IgcFlight.Point a, IgcFlight.Point b) {
		return dist(a.lat, a.lon, b.lat, b.lon);
	}

	static int t(int i) {
		return fx.get(i).time;
	}

	static String iso(int seconds) {
		return day.atStartOfDay().plusSeconds(seconds).format(ISO);
	}

	static String n(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}

	static String km(double v) {
		return String.format(Locale.ROOT, "%.1f km", v);
	}

	static String kmh(double v) {
		return String.format(Locale.ROOT, "%.1f km/h", v);
	}

	static String ms(double v) {
		return String.format(Locale.ROOT, "%.1f m/s", v);
	}

	static String m(double v) {
		return Math.round(v) + " m";
	}

	static String deg(double v, int w, String hemi) {
		double a = Math.abs(v);
		return String.format(Locale.ROOT, "%0" + w + "d°%06.3f'%s", (int) a, (a - (int) a) * 60, hemi.charAt(v < 0 ? 1 : 0));
	}

	/** {@code <name k="v" .../>} from name, value pairs */
	static String tag(String name, Object... kv) {
		StringBuilder sb = new StringBuilder("<").append(name);
		for (int i = 0; i < kv.length; i += 2) sb.append(' ').append(kv[i]).append("=\"").append(Engine.esc(String.valueOf(kv[i + 1]))).append('"');
		return sb.append("/>").toString();
	}

	static String val(String name, Object text) {
		return "<" + name + ">" + Engine.esc(String.valueOf(text)) + "</" + name + ">";
	}

	static Element parse(String xml) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			NodeList nl = doc.getElementsByTagName("optimizations");
			return nl.getLength() > 0 ? (Element) nl.item(0) : null;
		} catch (Exception e) {
			return null;
		}
	}

	// ---------------- analysis of the fixes ----------------

	static void analyse() {
		fx = flight.fixes;
		int n = fx.size();
		try {
			day = date(flight.date());
		} catch (RuntimeException e) { // no date or a damaged one
			day = LocalDate.of(1970, 1, 1);
		}
		boolean gps = false;
		for (IgcFlight.Fix f : fx) gps |= f.gpsAlt != 0;
		alt = new int[n];
		track = new double[n];
		for (int i = 0; i < n; i++) {
			alt[i] = gps ? fx.get(i).gpsAlt : fx.get(i).pressAlt;
			if (i > 0) track[i] = track[i - 1] + d(i - 1, i);
		}
		// takeoff and landing: where the ground speed over 10 s first rises above and last falls below the threshold
		takeoff = -1;
		landing = n - 1;
		for (int i = 0, j = 0; i < n - 1; i++) {
			while (j < n - 1 && (j <= i || t(j) - t(i) < 10)) j++;
			if (t(j) > t(i) && d(i, j) / (t(j) - t(i)) * 3600 > TAKEOFF_KMH) {
				if (takeoff < 0) takeoff = i;
				landing = j;
			}
		}
		if (takeoff < 0) takeoff = 0;
		// heading change from fix to fix
		turn = new double[n];
		absTurn = new double[n];
		double last = Double.NaN;
		for (int i = 1; i < n; i++) {
			double b = last;
			if (d(i - 1, i) > 0.001) {
				IgcFlight.Fix a = fx.get(i - 1), c = fx.get(i);
				double y = Math.sin(Math.toRadians(c.lon - a.lon)) * Math.cos(Math.toRadians(c.lat));
				double x = Math.cos(Math.toRadians(a.lat)) * Math.sin(Math.toRadians(c.lat))
						- Math.sin(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(c.lat)) * Math.cos(Math.toRadians(c.lon - a.lon));
				b = Math.toDegrees(Math.atan2(y, x));
			}
			double dh = Double.isNaN(last) || Double.isNaN(b) ? 0 : ((b - last) % 360 + 540) % 360 - 180;
			turn[i] = turn[i - 1] + dh;
			absTurn[i] = absTurn[i - 1] + Math.abs(dh);
			last = b;
		}
		// circling where the heading turns by half a circle or more within WINDOW s either side
		phases = new ArrayList<>();
		int from = takeoff, j1 = takeoff, j2 = takeoff;
		boolean was = false;
		for (int i = takeoff; i <= landing; i++) {
			while (t(j1) < t(i) - WINDOW) j1++;
			while (j2 < landing && t(j2 + 1) <= t(i) + WINDOW) j2++;
			boolean c = Math.abs(turn[j2] - turn[j1]) >= 180;
			if (i > takeoff && c != was || i == landing && i > from) {
				addPhase(from, i, was);
				from = i;
			}
			was = c;
		}
		// a straight climb of TOW_M or more from the takeoff is the tow; soaring begins at its top
		soaring = takeoff;
		if (!phases.isEmpty() && phases.get(0)[2] == 4) {
			int[] p = phases.get(0);
			int top = p[0];
			for (int i = p[0]; i <= p[1]; i++) if (alt[i] > alt[top]) top = i;
			if (alt[top] - alt[p[0]] >= TOW_M) {
				soaring = top;
				phases.set(0, new int[]{p[0], top, 4, TOW});
				if (top < p[1]) phases.add(1, new int[]{top, p[1], 4, 0});
			}
		}
		declared = null;
		List<IgcFlight.Point> c = flight.task;
		if (c.size() >= 2) {
			declared = new Task();
			String l = flight.declaration;
			declared.desc = l.length() > 25 ? l.substring(25).trim() : "";
			if (declared.desc.isEmpty()) declared.desc = "Declared task";
			try {
				declared.decl = date(l.substring(1, 7)).atStartOfDay().plusSeconds(
						Integer.parseInt(l.substring(7, 9)) * 3600 + Integer.parseInt(l.substring(9, 11)) * 60 + Integer.parseInt(l.substring(11, 13))).format(ISO);
			} catch (RuntimeException e) {
				// no declaration time
			}
			if (c.size() >= 4) {
				declared.takeoff = c.get(0).name;
				declared.landing = c.get(c.size() - 1).name;
				c = c.subList(1, c.size() - 1);
			}
			declared.pts.addAll(c);
		}
		task = declared;
	}

	static LocalDate date(String ddmmyy) {
		int y = Integer.parseInt(ddmmyy.substring(4, 6));
		return LocalDate.of(y < 80 ? 2000 + y : 1900 + y, Integer.parseInt(ddmmyy.substring(2, 4)), Integer.parseInt(ddmmyy.substring(0, 2)));
	}

	static void addPhase(int from, int to, boolean circling) {
		int sub = 0;
		if (circling) {
			double net = turn[to] - turn[from];
			sub = Math.abs(net) < 0.8 * (absTurn[to] - absTurn[from]) ? MIXED : net > 0 ? RIGHT : LEFT;
		}
		phases.add(new int[]{from, to, circling ? 3 : 4, sub});
	}

	// ---------------- statistics ----------------

	public static synchronized String GetFlightStatistics() {
		if (!sync()) return "<analysis/>";
		StringBuilder sb = new StringBuilder("<analysis><flight>");
		sb.append(val("flight_date", day.atStartOfDay().format(ISO))).append(val("pilot", flight.get("PLT")))
				.append(val("glider", flight.get("GTY"))).append(val("competition_class", flight.get("CCL")))
				.append(val("registration", flight.get("GID"))).append(val("competition_number", flight.get("CID")));
		String[] names = {"takeoff", "soaringbegin", "soaringend", "landing"};
		int[] at = {takeoff, soaring, landing, landing};
		for (int i = 0; i < 4; i++)
			sb.append(val(names[i] + "_time", iso(t(at[i])))).append(tag(names[i] + "_alt", "value", alt[at[i]], "display", m(alt[at[i]])));
		sb.append(val("duration", t(landing) - t(takeoff)));
		int lo = soaring, lowest = soaring, hi = soaring;
		for (int i = soaring; i <= landing; i++) {
			if (alt[i] < alt[lowest]) lowest = i;
			if (alt[i] - alt[lowest] > alt[hi] - alt[lo]) {
				lo = lowest;
				hi = i;
			}
		}
		sb.append(tag("max_altitude_gain", "altitude_difference", alt[hi] - alt[lo], "altitude_difference_display", m(alt[hi] - alt[lo]),
				"lowpoint_altitude", alt[lo], "lowpoint_altitude_display", m(alt[lo]), "lowpoint_time", iso(t(lo)),
				"highpoint_altitude", alt[hi], "highpoint_altitude_display", m(alt[hi]), "highpoint_time", iso(t(hi))));
		summary(sb, soaring, landing);
		sb.append("<phases>");
		for (int[] p : phases) {
			double dt = Math.max(1, t(p[1]) - t(p[0])), dh = alt[p[1]] - alt[p[0]], dis = track[p[1]] - track[p[0]];
			double ld = dh < 0 ? dis * 1000 / -dh : 0;
			sb.append(tag("etap", "mode", p[2], "submode", p[3], "start_time", iso(t(p[0])), "end_time", iso(t(p[1])),
					"start_alt_display", m(alt[p[0]]), "end_alt_display", m(alt[p[1]]), "duration", (int) dt,
					"delta_h", dh, "delta_h_display", m(dh), "average_vario", n(dh / dt), "average_vario_display", ms(dh / dt),
					"average_gsp", n(dis / dt * 3600), "average_gsp_display", kmh(dis / dt * 3600), "distance", n(dis), "distance_display", km(dis),
					"l_over_d", n(ld), "l_over_d_display", ld > 0 ? Math.round(ld) + "" : "-"));
		}
		sb.append("</phases></flight>");
		if (task != null) taskXml(sb);
		return sb.append("</analysis>").toString();
	}

	/** circling (mode 0 all, 1 left, 2 right, 3 mixed, 4 shorter than MIN_CIRCLING) and straight (mode 0 all,
	 *  1 losing height, 2 gaining height) over the fixes a to b */
	static void summary(StringBuilder sb, int a, int b) {
		double total = Math.max(1, t(b) - t(a));
		double[] cDur = new double[5], cDh = new double[5], gain = new double[5], loss = new double[5], sDur = new double[3], sDh = new double[3], sDis = new double[3];
		int[] cCount = new int[5], sCount = new int[3];
		for (int[] p : phases) {
			int from = Math.max(p[0], a), to = Math.min(p[1], b);
			if (to <= from || p[3] == TOW) continue;
			double dt = t(to) - t(from), dh = alt[to] - alt[from];
			if (p[2] == 3) {
				int k = t(p[1]) - t(p[0]) < MIN_CIRCLING ? 4 : p[3] == LEFT ? 1 : p[3] == RIGHT ? 2 : 3;
				for (int c : new int[]{0, k}) {
					cDur[c] += dt;
					cDh[c] += dh;
					if (dh > 0) gain[c] += dh; else loss[c] -= dh;
					cCount[c]++;
				}
			} else
				for (int c : new int[]{0, dh > 0 ? 2 : 1}) {
					sDur[c] += dt;
					sDh[c] += dh;
					sDis[c] += track[to] - track[from];
					sCount[c]++;
				}
		}
		sb.append("<circling>").append(val("min_circling_duration", MIN_CIRCLING));
		for (int c = 0; c < 5; c++) {
			double v = cDur[c] > 0 ? cDh[c] / cDur[c] : 0;
			sb.append(tag("mode", "duration", (int) cDur[c], "duration_percent", n(cDur[c] * 100 / total), "vario", n(v),
					"vario_display", ms(v), "alt_gain", (int) gain[c], "alt_gain_display", m(gain[c]),
					"alt_loss", (int) loss[c], "alt_loss_display", m(loss[c]), "thermals", cCount[c]));
		}
		sb.append("</circling><straight>");
		for (int c = 0; c < 3; c++) {
			double ld = sDh[c] < 0 ? sDis[c] * 1000 / -sDh[c] : 0, gs = sDur[c] > 0 ? sDis[c] / sDur[c] * 3600 : 0;
			sb.append(tag("mode", "duration", (int) sDur[c], "duration_percent", n(sDur[c] * 100 / total), "distance_done", n(sDis[c]),
					"distance_done_display", km(sDis[c]), "altitude_difference", (int) sDh[c], "altitude_difference_display", m(sDh[c]),
					"average_ground_speed", n(gs), "average_ground_speed_display", kmh(gs), "glides", sCount[c],
					"average_glide", n(sCount[c] > 0 ? sDis[c] / sCount[c] : 0), "average_glide_display", km(sCount[c] > 0 ? sDis[c] / sCount[c] : 0),
					"mean_l_over_d", n(ld), "mean_l_over_d_display", ld > 0 ? Math.round(ld) + "" : "-"));
		}
		sb.append("</straight>");
	}

	/** the task as flown: points reached within RADIUS_KM in turn, the start left last before the first turnpoint */
	static void taskXml(StringBuilder sb) {
		List<IgcFlight.Point> p = task.pts;
		int k = p.size(), last = -1;
		int[] hit = new int[k];
		Arrays.fill(hit, -1);
		double[] leg = new double[k];
		double total = 0;
		for (int i = 1; i < k; i++) total += leg[i] = dp(p.get(i - 1), p.get(i));
		for (int i = 0, from = takeoff; i < k; i++, last++) {
			for (int j = from; j <= landing && hit[i] < 0; j++) if (dp(j, p.get(i)) <= RADIUS_KM) hit[i] = j;
			if (hit[i] < 0) break;
			if (i == 1)
				for (int j = hit[1] - 1; j > hit[0]; j--)
					if (dp(j, p.get(0)) <= RADIUS_KM) {
						hit[0] = j;
						break;
					}
			from = hit[i];
		}
		boolean done = last == k - 1 && k > 1;
		sb.append("<task>").append(val("declaration_time", task.decl)).append(val("description", task.desc))
				.append(tag("task_distance", "value", n(total), "display", km(total))).append(tag("takeoff", "name", task.takeoff))
				.append(tag("landing", "name", task.landing)).append(tag("task_before_points", "value", k, "display", k))
				.append(last < 0 ? tag("calculation_result", "code", 1, "description", "The start was not reached") : tag("calculation_result", "code", 0))
				.append("</task>");
		if (last < 0) return;
		// distance flown: the legs done, and the progress towards the next point
		double flown = 0;
		int end = hit[last];
		for (int i = 1; i <= last; i++) flown += leg[i];
		if (!done && last + 1 < k) {
			double best = leg[last + 1];
			for (int j = hit[last]; j <= landing; j++)
				if (dp(j, p.get(last + 1)) < best) {
					best = dp(j, p.get(last + 1));
					end = j;
				}
			flown += leg[last + 1] - best;
		}
		int dur = t(end) - t(hit[0]);
		sb.append("<task_info>");
		for (int i = 0; i < k; i++) {
			IgcFlight.Point q = p.get(i);
			boolean r = hit[i] >= 0, prev = i > 0 && r;
			int dt = prev ? t(hit[i]) - t(hit[i - 1]) : 0;
			sb.append(tag("point", "index", i, "name", q.name, "distance_display", km(leg[i]), "altitude_display", r ? m(alt[hit[i]]) : "",
					"speed_display", prev && dt > 0 ? kmh(leg[i] / dt * 3600) : "", "time", r ? iso(t(hit[i])) : "",
					"lat_display", deg(q.lat, 2, "NS"), "lon_display", deg(q.lon, 3, "EW"), "duration", dt));
			sb.append("<check_rounded result=\"").append(i).append("\">").append(r ? 1 : 0).append("</check_rounded>");
		}
		sb.append(val("check_completed", done ? 1 : 0)).append(tag("distance", "value", n(flown), "display", km(flown)))
				.append(val("duration", dur)).append(tag("speed", "display", dur > 0 ? kmh(flown / dur * 3600) : ""));
		if (done && (k == 4 || k == 5) && dp(p.get(0), p.get(k - 1)) <= CLOSE_KM) { // closed: start, 2 turnpoints, finish or a triangle of 3 turnpoints
			double tri = k == 4 ? total : leg[2] + leg[3] + dp(p.get(3), p.get(1));
			sb.append(tag("triangle_speed", "display", dur > 0 ? kmh(tri / dur * 3600) : ""));
		}
		sb.append("</task_info>");
		block(sb, "statistics", task.desc, flown, hit[0], end);
		sb.append("<legs>");
		for (int i = 1; i <= last; i++)
			block(sb, "leg", "Leg " + i + ": " + p.get(i - 1).name + " - " + p.get(i).name, leg[i], hit[i - 1], hit[i]);
		sb.append("</legs>");
	}

	static void block(StringBuilder sb, String name, String desc, double dist, int a, int b) {
		int dur = t(b) - t(a);
		sb.append('<').append(name).append('>').append(val("description", desc)).append(tag("distance", "value", n(dist), "display", km(dist)))
				.append(val("start_time", iso(t(a)))).append(tag("start_altitude", "value", alt[a], "display", m(alt[a])))
				.append(val("finish_time", iso(t(b)))).append(tag("finish_altitude", "value", alt[b], "display", m(alt[b])))
				.append(val("duration", dur)).append(tag("speed", "display", dur > 0 ? kmh(dist / dur * 3600) : ""))
				.append(tag("xc_speed", "display", dur > 0 ? kmh((track[b] - track[a]) / dur * 3600) : ""));
		summary(sb, a, b);
		sb.append("</").append(name).append('>');
	}

	// ---------------- optimizations ----------------

	public static String GetFlightOptimizationGroups() {
		StringBuilder sb = new StringBuilder("<optimization_groups>");
		for (String[] g : GROUPS) sb.append(tag("optimization_group", "name", g[0], "caption", g[1]));
		return sb.append("</optimization_groups>").toString();
	}

	/** selectedOnly: just the groups the Optimizations setting enables ("name=1|name=0", a group not named is on) */
	public static synchronized String GetFlightOptimizations(boolean selectedOnly) {
		if (!sync()) return "<optimizations><index>0</index></optimizations>";
		String[] on = String.valueOf(Engine.value("Optimizations", "Optimizations")).split("[|]");
		StringBuilder sb = new StringBuilder("<optimizations>").append(val("index", index));
		NodeList groups = (cloud != null ? cloud : own).getElementsByTagName("optimization_group");
		for (int i = 0; i < groups.getLength(); i++) {
			Element g = (Element) groups.item(i);
			if (selectedOnly && !SettingsOptimizationFragment.isOptimizationGroupEnabled(on, g.getAttribute("name"))) continue;
			sb.append("<optimization_group name=\"").append(Engine.esc(g.getAttribute("name"))).append("\" caption=\"")
					.append(Engine.esc(g.getAttribute("caption"))).append("\">");
			NodeList opts = g.getElementsByTagName("optimization");
			for (int j = 0; j < opts.getLength(); j++) {
				Element o = (Element) opts.item(j);
				Map<String, String> r = results.get(o.getAttribute("name"));
				String state = r != null ? r.get("state") : o.getAttribute("state");
				sb.append(tag("optimization", "name", o.getAttribute("name"), "caption", o.getAttribute("caption"), "state", state.isEmpty() ? "0" : state));
			}
			sb.append("</optimization_group>");
		}
		return sb.append("</optimizations>").toString();
	}

	/** An optimization handed in (from the cloud) with its result is answered as given; others are computed on the flight. */
	public static synchronized String GetFlightOptimization(String name, int othermode) {
		if (!sync()) return tag("optimization", "name", name, "state", 2);
		Element o = cloud != null ? find(cloud, name) : null;
		StringBuilder sb = new StringBuilder("<optimization");
		if (o != null && o.hasAttribute("distance_display")) {
			NamedNodeMap a = o.getAttributes();
			for (int i = 0; i < a.getLength(); i++)
				sb.append(' ').append(a.item(i).getNodeName()).append("=\"").append(Engine.esc(a.item(i).getNodeValue())).append('"');
		} else
			for (Map.Entry<String, String> e : compute(name).entrySet())
				sb.append(' ').append(e.getKey()).append("=\"").append(Engine.esc(e.getValue())).append('"');
		return sb.append("/>").toString();
	}

	static Element find(Element in, String name) {
		NodeList opts = in.getElementsByTagName("optimization");
		for (int i = 0; i < opts.getLength(); i++)
			if (((Element) opts.item(i)).getAttribute("name").equals(name)) return (Element) opts.item(i);
		return null;
	}

	static Map<String, String> compute(String name) {
		Map<String, String> r = results.get(name);
		if (r != null) return r;
		int[] p = solve(name);
		Element o = find(own, name);
		r = new LinkedHashMap<>();
		r.put("name", name);
		r.put("caption", o != null ? o.getAttribute("caption") : name);
		r.put("state", p == null ? "2" : "1");
		if (p != null) {
			double dis = 0;
			int l = p.length - 1;
			if (l == 4) dis = d(p[1], p[2]) + d(p[2], p[3]) + d(p[3], p[1]);
			else for (int i = 1; i <= l; i++) dis += d(p[i - 1], p[i]);
			double h = Math.max(1, t(p[l]) - t(p[0])) / 3600.0;
			r.put("distance", n(dis));
			r.put("distance_display", km(dis));
			r.put("optimization_speed", n(dis / h));
			r.put("optimization_speed_display", kmh(dis / h));
			optPoints.put(name, p);
		}
		results.put(name, r);
		return r;
	}

	/** the fixes of an optimization's task (start, turnpoints, finish), or null when the flight has none */
	static int[] solve(String name) {
		if (name.equals("FreeDistance")) {
			int far = takeoff;
			for (int j = takeoff; j <= landing; j++) if (d(takeoff, j) > d(takeoff, far)) far = j;
			return far == takeoff ? null : new int[]{takeoff, far};
		}
		if (dec == null) {
			int step = (landing - takeoff) / MAX_POINTS + 1, c = (landing - takeoff) / step + 1;
			dec = new int[c];
			for (int i = 0; i < c; i++) dec[i] = Math.min(landing, takeoff + i * step);
			dm = new double[c][c];
			for (int i = 0; i < c; i++) for (int j = 0; j < i; j++) dm[i][j] = dm[j][i] = d(dec[i], dec[j]);
		}
		int c = dec.length;
		int[] best = null;
		double max = 0;
		if (name.equals("Free1TP")) {
			for (int t = 1; t < c - 1; t++) {
				int s = 0, f = c - 1;
				for (int i = 0; i < t; i++) if (dm[i][t] > dm[s][t]) s = i;
				for (int i = t + 1; i < c; i++) if (dm[t][i] > dm[t][f]) f = i;
				if (dm[s][t] + dm[t][f] > max) {
					max = dm[s][t] + dm[t][f];
					best = new int[]{s, t, f};
				}
			}
		} else {
			// the last fix back within CLOSE_KM of each fix
			int[] close = new int[c];
			for (int i = 0; i < c; i++) {
				close[i] = -1;
				for (int k = c - 1; k > i + 1 && close[i] < 0; k--) if (dm[i][k] <= CLOSE_KM) close[i] = k;
			}
			if (name.equals("OutAndReturn")) {
				for (int i = 0; i < c; i++)
					for (int j = i + 1; j < close[i]; j++)
						if (dm[i][j] + dm[j][close[i]] > max) {
							max = dm[i][j] + dm[j][close[i]];
							best = new int[]{i, j, close[i]};
						}
			} else if (name.equals("Triangle") || name.equals("FaiTriangle")) {
				boolean fai = name.equals("FaiTriangle");
				for (int a = 0, s = 0; a < c; a++) {
					if (close[a] > close[s]) s = a; // the start whose closing reaches farthest
					for (int b = a + 1; b < close[s]; b++)
						for (int e = b + 1; e <= close[s]; e++) {
							double per = dm[a][b] + dm[b][e] + dm[e][a];
							if (per > max && (!fai || Math.min(dm[a][b], Math.min(dm[b][e], dm[e][a])) >= 0.28 * per)) {
								max = per;
								best = new int[]{s, a, b, e, close[s]};
							}
						}
				}
			}
		}
		if (best == null) return null;
		for (int i = 0; i < best.length; i++) best[i] = dec[best[i]];
		return best;
	}

	/** Optimizations handed in (from the cloud) take the place of the engine's own list and results. */
	public static synchronized boolean SetFlightOptimizations(String def) {
		sync();
		Element e = parse(def);
		if (e == null) return false;
		cloud = e;
		NodeList nl = e.getElementsByTagName("index");
		if (nl.getLength() > 0) index = Double.parseDouble(nl.item(0).getTextContent().trim());
		return true;
	}

	public static synchronized boolean FlightSetOptimizationIndex(double i) {
		sync();
		index = i;
		return true;
	}

	/** Makes the named optimization the flight's task; "" restores the declared task. */
	public static synchronized boolean FlightOptimizationToTask(String infoCPP) {
		if (!sync()) return false;
		if (infoCPP.isEmpty()) {
			task = declared;
			return true;
		}
		Map<String, String> r = compute(infoCPP);
		int[] p = optPoints.get(infoCPP);
		if (p == null) return false;
		task = new Task();
		task.desc = r.get("caption");
		task.decl = LocalDateTime.now(ZoneOffset.UTC).format(ISO);
		for (int i = 0; i < p.length; i++) {
			IgcFlight.Point q = new IgcFlight.Point();
			q.lat = fx.get(p[i]).lat;
			q.lon = fx.get(p[i]).lon;
			q.name = i == 0 ? "Start" : i == p.length - 1 ? "Finish" : "TP" + i;
			task.pts.add(q);
		}
		return true;
	}
}
