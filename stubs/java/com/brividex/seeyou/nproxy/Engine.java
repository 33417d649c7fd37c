// Stand-in for the native flight engine, which is not served: the work behind every native of SeeYou
// (stubs/native/SeeYou.c hands each call to the static method of the same name here). It keeps the
// settings, reads the open flight and its cache folder; the flight analysis is in FlightAnalysis.
// System property: seeyou.engine.tiles, the satellite tile budget (default 10000; 0 = none left).
package com.brividex.seeyou.nproxy;

import com.brividex.seeyou.SeeYouActivity;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Engine {
	public static EnvParams env;
	public static IgcFlight flight;
	public static boolean appTerminating;

	/** type -> key -> value: the defaults, and the settings, which start as them (saved ones laid over at start) */
	static final Map<String, Map<String, String>> DEFAULTS = new LinkedHashMap<>(), settings = new LinkedHashMap<>();

	static void defaults(String type, String... kv) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		DEFAULTS.put(type, m);
	}

	/** The engine's flight parameters (navboxes) in their default order, and which are on by default. */
	public static final String[] NAVBOXES = {"Time", "Altitude", "GpsAltitude", "VerticalSpeed", "GroundSpeed",
			"TaskSpeed", "Distance", "Heading", "GlideRatio", "EngineNoiseLevel"};
	static final String NAVBOXES_ON = "1101101000";

	static {
		defaults("Cloud", "DownloadMaps", "2", "DownloadData", "2"); // 2 Wi-Fi only, 3 Wi-Fi and data plan
		defaults("Track", "ColoringType", "2", "CustomColor", "4278190335"); // altitude; RGBA red
		defaults("Display", "FlightParameters", "1", "Waypoints", "1", "Airspace", "1", "VectorMaps", "1",
				"SatelliteMaps", "0", "Task", "1", "Graph", "1");
		defaults("Graph", "Altitude", "1", "GpsAltitude", "0", "VerticalSpeed", "0", "TaskSpeed", "0",
				"GroundSpeed", "0", "EngineNoiseLevel", "0", "MeansOfPropulsion", "0");
		defaults("Navboxes", "Order", String.join(",", NAVBOXES));
		for (int i = 0; i < NAVBOXES.length; i++)
			DEFAULTS.get("Navboxes").put(NAVBOXES[i], NAVBOXES_ON.substring(i, i + 1));
		defaults("Units", "UnitsDistance", "km", "UnitsSpeed", "km/h", "UnitsTaskSpeed", "km/h", "UnitsAltitude", "m",
				"UnitsVerticalSpeed", "m/s", "UnitsWind", "km/h", "UnitsLatLon", "DDMMSS", "UnitsTemplate", "0");
		defaults("Symbols", "Type", "0", "Size", "1");
		defaults("NavboxesAppearance", "Size", "1", "Skin", "0");
		defaults("MapTerrain", "ColorScheme", "0");
		defaults("Airspaces", "Visibility", "1");
		defaults("Files", "CloudAirspaces", "1", "CustomFiles", "");
		defaults("Optimizations", "Optimizations", ""); // "group=1|group=0"; a group not named is on
		toDefaults();
	}

	static void toDefaults() {
		settings.clear();
		for (Map.Entry<String, Map<String, String>> e : DEFAULTS.entrySet())
			settings.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
	}

	/** Starts the engine unless it runs (env set): asks the app for its folders, loads the saved settings over the defaults. */
	public static synchronized boolean init() {
		if (env != null) return true;
		env = SeeYouActivity.getEnvParams();
		if (env == null) return false;
		new File(env.docFolder, "cloudcache").mkdirs(); // the cloud cache, SeeYouActivity.tmp_path
		toDefaults();
		File[] saved = settingsFolder().listFiles();
		if (saved != null)
			for (File f : saved) {
				if (!f.getName().endsWith(".xml")) continue;
				try {
					put(f.getName().substring(0, f.getName().length() - 4),
							new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		return true;
	}

	static File settingsFolder() {
		return new File(env.docFolder, "settings");
	}

	// ---------------- flight ----------------

	public static void Open(String path) {
		try {
			flight = IgcFlight.read(path);
		} catch (IOException e) {
			flight = null;
			SeeYouActivity.ShowDialogFromCPP("Open flight", "Can't read the flight: " + e.getMessage(), "");
		}
	}

	public static String GetFlightOptimizationGroups() {
		return FlightAnalysis.GetFlightOptimizationGroups();
	}

	public static String GetFlightOptimizations(boolean selectedOnly) {
		return FlightAnalysis.GetFlightOptimizations(selectedOnly);
	}

	public static String GetFlightOptimization(String name, int othermode) {
		return FlightAnalysis.GetFlightOptimization(name, othermode);
	}

	public static String GetFlightStatistics() {
		return FlightAnalysis.GetFlightStatistics();
	}

	public static boolean SetFlightOptimizations(String def) {
		return FlightAnalysis.SetFlightOptimizations(def);
	}

	public static boolean FlightOptimizationToTask(String infoCPP) {
		return FlightAnalysis.FlightOptimizationToTask(infoCPP);
	}

	public static boolean FlightSetOptimizationIndex(double index) {
		return FlightAnalysis.FlightSetOptimizationIndex(index);
	}

	// ---------------- map ----------------

	public static boolean GetMapsSetToSattelite() {
		return "1".equals(value("Display", "SatelliteMaps"));
	}

	/** The placeholder map draws no tiles, so the whole budget is left. */
	public static long GetTileCount() {
		return Math.max(0, Long.getLong("seeyou.engine.tiles", 10000));
	}

	/** Empties the engine's cache folder. */
	public static void DeleteContainers() {
		if (env != null) clear(new File(env.cacheFolder));
	}

	static void clear(File dir) {
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files) {
				clear(f);
				f.delete();
			}
	}

	public static void SetAppTerminating(boolean state) {
		appTerminating = state;
	}

	// ---------------- settings ----------------

	static synchronized String value(String type, String key) {
		Map<String, String> m = settings.get(type);
		return m == null ? null : m.get(key);
	}

	/** One document per type: {@code <Settings type="T"><Properties><Key>value</Key>...</Properties></Settings>} */
	public static synchronized String GetSettings(String type) {
		StringBuilder sb = new StringBuilder("<Settings type=\"" + esc(type) + "\"><Properties>");
		Map<String, String> m = settings.get(type);
		if (m != null)
			for (Map.Entry<String, String> e : m.entrySet())
				sb.append('<').append(e.getKey()).append('>').append(esc(e.getValue())).append("</").append(e.getKey()).append('>');
		return sb.append("</Properties></Settings>").toString();
	}

	/** Stores every value of the document's Properties element and keeps the section on disk; 0, or -1 when there is none. */
	public static synchronized int SetSettings(String type, String full_definition) {
		if (!put(type, full_definition)) return -1;
		save(type);
		return 0;
	}

	static boolean put(String type, String full_definition) {
		Map<String, String> in = properties(full_definition);
		if (in == null) return false;
		Map<String, String> m = settings.get(type);
		if (m == null) settings.put(type, m = new LinkedHashMap<>());
		m.putAll(in);
		return true;
	}

	/** {@code <Errors/>}, or an Error per value the engine can't take: an unknown key, or text for a number. */
	public static synchronized String ValidateSettings(String type, String full_definition) {
		Map<String, String> in = properties(full_definition);
		StringBuilder sb = new StringBuilder();
		if (in == null) sb.append(error(type + ": the settings can't be read"));
		else
			for (Map.Entry<String, String> e : in.entrySet()) {
				String def = DEFAULTS.containsKey(type) ? DEFAULTS.get(type).get(e.getKey()) : null;
				if (def == null) sb.append(error(type + ": unknown setting " + e.getKey()));
				else if (isNumber(def) && !isNumber(e.getValue()))
					sb.append(error(type + ": " + e.getKey() + " must be a number, not '" + e.getValue() + "'"));
			}
		return sb.length() == 0 ? "<Errors/>" : "<Errors>" + sb + "</Errors>";
	}

	/** Writes every type to docFolder/settings/type.xml, which init reads on the next start. */
	public static synchronized void SaveSettings() {
		for (String type : settings.keySet()) save(type);
	}

	static void save(String type) {
		if (env == null) return;
		File dir = settingsFolder();
		dir.mkdirs();
		try {
			Files.write(new File(dir, type + ".xml").toPath(), GetSettings(type).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static Map<String, String> properties(String xml) {
		try {
			NodeList nl = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getElementsByTagName("Properties");
			if (nl.getLength() == 0) return null;
			Map<String, String> m = new LinkedHashMap<>();
			for (Node n = nl.item(0).getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element) m.put(n.getNodeName(), n.getTextContent());
			return m;
		} catch (Exception e) {
			return null;
		}
	}

	static boolean isNumber(String s) {
		try {
			Long.parseLong(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	static String error(String text) {
		return "<Error>" + esc(text) + "</Error>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
