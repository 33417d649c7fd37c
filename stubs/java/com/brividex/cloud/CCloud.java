// Stand-in for the cloud client library and its server, which are not served: an in-process cloud
// whose data are plain files in the folder named by the system property seeyou.cloud.dir (default
// <java.io.tmpdir>/seeyou-cloud):
//   cloud.properties                      optional: demo=<account id>, competitions=<account id>
//                                         (system properties seeyou.cloud.demo / .competitions win)
//   accounts/<id>/account.properties      email, password, firstName, lastName; channel=<name> makes
//                                         the account a featured channel and its flights public
//   accounts/<id>/flights/<a>/<b>/x.igc   flights; every sub-folder is a label ("a", "a/b")
//   accounts/<id>/flights/.../.x.igc.optimizations  optional optimizations XML kept with x.igc
//   accounts/<id>/waypoints/, airspaces/  waypoint and airspace files
// Names starting with "." are never listed. The licence check always refuses.
package com.brividex.cloud;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class CCloud {
	static final String[] KINDS = {"flights", "waypoints", "airspaces"}, TYPES = {"flight", "waypoint", "airspace"};
	static final String[] TERMS = {"Class", "Glider", "Label", "Pilot", "month", "year"};
	static final int[] HOURS = {0, 1, 2, 3, 5};
	static final int GROUPED = 3;

	/** The signed-in account, -1 for none. */
	long session = -1;

	public static long getCPtr(CCloud c) { return c == null ? 0 : System.identityHashCode(c); }

	static File dir() {
		return new File(System.getProperty("seeyou.cloud.dir", new File(System.getProperty("java.io.tmpdir"), "seeyou-cloud").getPath()));
	}

	static File accountDir(Object id) { return new File(dir(), "accounts/" + id); }

	static Properties load(File f) {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		} catch (IOException e) {
			// a missing file reads as empty
		}
		return p;
	}

	/** A setting: system property seeyou.cloud.KEY, else KEY in cloud.properties, else "". */
	public static String Setting(String key) {
		return System.getProperty("seeyou.cloud." + key, load(new File(dir(), "cloud.properties")).getProperty(key, ""));
	}

	static List<Long> accounts() {
		List<Long> r = new ArrayList<Long>();
		String[] names = new File(dir(), "accounts").list();
		for (String n : names == null ? new String[0] : names)
			if (n.matches("[0-9]+")) r.add(Long.parseLong(n));
		Collections.sort(r);
		return r;
	}

	static Properties account(long id) { return load(new File(accountDir(id), "account.properties")); }

	/** Accounts that are channels; their flights are public. */
	static List<Long> channels() {
		List<Long> r = new ArrayList<Long>();
		for (long a : accounts())
			if (account(a).getProperty("channel", "").length() > 0) r.add(a);
		return r;
	}

	static long id(long account, String path) { return account << 31 | (path.hashCode() & 0x7fffffffL); }

	static <T> T fail(int[] code, String[] err, int c, String e) {
		code[0] = c;
		err[0] = e;
		return null;
	}

	static boolean refuse(int[] code, String[] err, int c, String e) {
		fail(code, err, c, e);
		return false;
	}

	/** Answers 200 and the account id, or 401 and the error text. */
	public int Login(String email, String password, long[] id, String[] err) {
		session = -1;
		for (long a : accounts()) {
			Properties p = account(a);
			if (p.getProperty("email", "").equalsIgnoreCase(email) && p.getProperty("password", "").equals(password)) {
				session = id[0] = a;
				return 200;
			}
		}
		err[0] = "Wrong email or password.";
		return 401;
	}

	public void Logout() { session = -1; }

	/** Adds an account: 200 and its id, or 400/409 and the error text. */
	public int Register(String email, String password, String firstName, String lastName, long[] id, String[] err) {
		if (email.length() == 0 || password.length() == 0) {
			err[0] = "Email and password are required.";
			return 400;
		}
		long next = 1;
		for (long a : accounts()) {
			if (account(a).getProperty("email", "").equalsIgnoreCase(email)) {
				err[0] = "An account with this email already exists.";
				return 409;
			}
			next = a + 1;
		}
		Properties p = new Properties();
		p.setProperty("email", email);
		p.setProperty("password", password);
		p.setProperty("firstName", firstName);
		p.setProperty("lastName", lastName);
		File f = new File(accountDir(next), "account.properties");
		f.getParentFile().mkdirs();
		try (OutputStream o = new FileOutputStream(f)) {
			p.store(o, null);
		} catch (IOException e) {
			err[0] = e.toString();
			return 500;
		}
		id[0] = next;
		return 200;
	}

	/** The licence server is not rebuilt: every check refuses. */
	public boolean CheckLicense(CJAccount account) { return false; }

	static void folders(File d, String path, List<String> out) {
		File[] fs = d.listFiles();
		if (fs == null) return;
		Arrays.sort(fs);
		for (File f : fs)
			if (f.isDirectory() && !f.getName().startsWith(".")) {
				String p = path.length() == 0 ? f.getName() : path + "/" + f.getName();
				out.add(p);
				folders(f, p, out);
			}
	}

	static void files(File d, List<File> out) {
		File[] fs = d.listFiles();
		if (fs == null) return;
		for (File f : fs)
			if (f.getName().startsWith(".")) continue;
			else if (f.isDirectory()) files(f, out);
			else out.add(f);
	}

	static CJLabel[] labels(long account) {
		List<String> ps = new ArrayList<String>();
		folders(new File(accountDir(account), KINDS[0]), "", ps);
		CJLabel[] r = new CJLabel[ps.size()];
		for (int i = 0; i < r.length; i++) r[i] = new CJLabel(account, id(account, ps.get(i)), ps.get(i), eLabelType.eltLabel);
		return r;
	}

	/** The signed-in account's labels, null when signed out. */
	public CJLabel[] GetLabels() { return session > 0 ? labels(session) : null; }

	/** One featured channel per channel account; its id is the label of all its flights. */
	public CJLabel[] GetChannels(eChannelType type) {
		List<CJLabel> r = new ArrayList<CJLabel>();
		for (long a : channels()) r.add(new CJLabel(a, id(a, ""), account(a).getProperty("channel"), eLabelType.eltFeaturedChannel));
		return r.toArray(new CJLabel[0]);
	}

	public CJLabel[] GetChannelLabels(CJLabel channel) { return labels(channel.account); }

	/** The asset a file of the cloud folder stands for (accounts/<id>/<kind>/<label>/<name>). */
	public static CJAsset GetAsset(File f) {
		Path rel = new File(dir(), "accounts").getAbsoluteFile().toPath().normalize().relativize(f.getAbsoluteFile().toPath().normalize());
		int n = rel.getNameCount(), k = Arrays.asList(KINDS).indexOf(rel.getName(1).toString());
		CJAsset a = new CJAsset();
		a.account = Long.parseLong(rel.getName(0).toString());
		a.id = id(a.account, rel.subpath(1, n).toString());
		a.name = f.getName();
		a.type = TYPES[k];
		a.path = f.getPath();
		if (k == 0) {
			a.meta = CJMetaFlight.read(f);
			a.meta.p.setProperty("label", n > 3 ? rel.subpath(2, n - 1).toString() : "");
			try {
				a.meta.setOptimizations(new String(Files.readAllBytes(new File(f.getParent(), "." + f.getName() + ".optimizations").toPath()), "UTF-8"));
			} catch (IOException e) {
				// no optimizations kept for this flight
			}
		}
		return a;
	}

	/** Assets of the scope and kinds, all or those of one label (and its sub-labels), newest first. */
	List<CJAsset> list(eAssetScope scope, int filter, String filterName, String filterValue, int[] code, String[] err) {
		List<Long> accs = scope == eAssetScope.atPublic ? channels() : session > 0 ? Collections.singletonList(session) : null;
		if (accs == null) return fail(code, err, 401, "Not signed in.");
		List<File> fs = new ArrayList<File>();
		for (long a : accs)
			for (int k = 0; k < KINDS.length; k++)
				if ((filter & 1 << k) != 0) {
					File root = new File(accountDir(a), KINDS[k]);
					if (!filterName.equals("label")) files(root, fs);
					else {
						List<String> ps = new ArrayList<String>(Collections.singletonList(""));
						folders(root, "", ps);
						for (String p : ps)
							if (String.valueOf(id(a, p)).equals(filterValue)) files(new File(root, p), fs);
					}
				}
		Collections.sort(fs, new Comparator<File>() {
			public int compare(File a, File b) {
				int c = Long.compare(b.lastModified(), a.lastModified());
				return c != 0 ? c : a.getName().compareTo(b.getName());
			}
		});
		List<CJAsset> r = new ArrayList<CJAsset>();
		for (File f : fs) r.add(GetAsset(f));
		code[0] = 200;
		return r;
	}

	static CJsonArray page(List<CJAsset> l, int offset, int count) {
		CJsonArray r = new CJsonArray();
		r.total = l.size();
		r.items.addAll(l.subList(Math.min(offset, l.size()), Math.min(offset + count, l.size())));
		return r;
	}

	public CJsonArray GetAssets(eAssetScope scope, int filter, String filterName, String filterValue, int offset, int count, int[] code, String[] err) {
		List<CJAsset> l = list(scope, filter, filterName, filterValue, code, err);
		return l == null ? null : page(l, offset, count);
	}

	static String term(CJMetaFlight m, String name) {
		String d = m.getDate(), v;
		switch (name) {
			case "Class": v = m.getCompetitionClass(); break;
			case "Glider": v = m.getGlider(); break;
			case "Label": v = m.getLabel(); break;
			case "Pilot": v = m.getPilot(); break;
			case "year": v = d.length() < 10 ? "" : d.substring(0, 4); break;
			case "month": v = d.length() < 10 ? "" : d.substring(5, 7); break;
			default: v = "";
		}
		return v.length() == 0 ? "Unknown" : v;
	}

	static boolean matches(CJsonFacet f, CJMetaFlight m) {
		if (f.type == eFacetType.efTerm) return f.from.equals(term(m, f.name));
		double h = m.getDuration() / 3600.0;
		return h >= Double.parseDouble(f.from) && (f.to.length() == 0 || h < Double.parseDouble(f.to));
	}

	static void count(Map<String, CJsonFacet> m, String name, eFacetType type, String from, String to) {
		CJsonFacet f = m.get(name + "\n" + from);
		if (f == null) {
			m.put(name + "\n" + from, f = new CJsonFacet(name, type));
			f.from = from;
			f.to = to;
		}
		f.count++;
	}

	/**
	 * Flights whose name and metadata hold every word of text and that match every selected facet;
	 * facets over those flights: terms (class, glider, label, pilot, month, year) and duration ranges
	 * in hours, ordered by name, then by count.
	 */
	public CJsonSearchResult Search(eAssetScope scope, String text, int skip, int count, CJsonFacetArray selected, int[] code, String[] err) {
		List<CJAsset> all = list(scope, eAssetFilter.afFlights.swigValue(), "", "", code, err);
		if (all == null) return null;
		List<CJAsset> hits = new ArrayList<CJAsset>();
		Map<String, CJsonFacet> counts = new TreeMap<String, CJsonFacet>();
		next:
		for (CJAsset a : all) {
			CJMetaFlight m = a.meta;
			String hay = (a.name + "|" + m.getPilot() + "|" + m.getGlider() + "|" + m.getRegistration() + "|" + m.getCompetitionId()
					+ "|" + m.getCompetitionClass() + "|" + m.getLabel() + "|" + m.getDate()).toLowerCase();
			for (String w : text.toLowerCase().trim().split("\\s+"))
				if (!hay.contains(w)) continue next;
			for (CJsonFacet f : selected.facets)
				if (!matches(f, m)) continue next;
			hits.add(a);
			for (String t : TERMS) count(counts, t, eFacetType.efTerm, term(m, t), "");
			int i = HOURS.length - 1;
			while (m.getDuration() < HOURS[i] * 3600L) i--;
			count(counts, "duration", eFacetType.efRange, String.valueOf(HOURS[i]), i + 1 < HOURS.length ? String.valueOf(HOURS[i + 1]) : "");
		}
		List<CJsonFacet> fs = new ArrayList<CJsonFacet>(counts.values());
		Collections.sort(fs, new Comparator<CJsonFacet>() {
			public int compare(CJsonFacet a, CJsonFacet b) {
				int c = a.name.compareTo(b.name);
				return c != 0 ? c : Long.compare(b.count, a.count);
			}
		});
		CJsonSearchResult r = new CJsonSearchResult();
		r.items = page(hits, skip, count);
		for (int i = 0, n = 0; i < fs.size(); i++) {
			n = i > 0 && fs.get(i).name.equals(fs.get(i - 1).name) ? n + 1 : 0;
			r.facets.AddFacet(fs.get(i));
			if (n < GROUPED) r.grouped.AddFacet(fs.get(i));
		}
		return r;
	}

	/** Re-reads the asset's metadata from its file. */
	public boolean GetMetadata(CJAsset a, int[] code, String[] err) {
		if (!new File(a.path).isFile()) return refuse(code, err, 404, "Asset not found.");
		a.meta = GetAsset(new File(a.path)).meta;
		code[0] = 200;
		return true;
	}

	/** One detail: the asset's file (format = asset type, URI = its file); size[0] = its length. */
	public CJsonArray GetFileDetails(CJAsset a, int[] size, String[] err) {
		File f = new File(a.path);
		if (!f.isFile()) return fail(new int[1], err, 404, "Asset not found.");
		CJFileDetail d = new CJFileDetail();
		d.format = a.type;
		d.uri = f.toURI().toString();
		size[0] = (int) f.length();
		CJsonArray r = new CJsonArray();
		r.items.add(d);
		return r;
	}

	public boolean DeleteAsset(CJAsset a, int[] code, String[] err) {
		File f = new File(a.path);
		if (session <= 0) return refuse(code, err, 401, "Not signed in.");
		if (a.account != session) return refuse(code, err, 403, "The asset belongs to another account.");
		if (!f.delete()) return refuse(code, err, 404, "Asset not found.");
		new File(f.getParent(), "." + f.getName() + ".optimizations").delete();
		code[0] = 200;
		return true;
	}

	/** Where an upload named name lands: the signed-in account's flights folder. */
	public File UploadTarget(String name, int[] code, String[] err) {
		if (session <= 0) return fail(code, err, 401, "Not signed in.");
		File d = new File(accountDir(session), KINDS[0]);
		d.mkdirs();
		code[0] = 200;
		return new File(d, name);
	}

	/** True when the file's bytes equal a flight of the demo account (setting "demo"). */
	public boolean IsDemoAsset(CJAccount account, boolean checkServer, CStreamFile file) {
		String demo = Setting("demo");
		if (demo.length() == 0) return false;
		List<File> fs = new ArrayList<File>();
		files(new File(accountDir(demo), KINDS[0]), fs);
		try {
			byte[] b = Files.readAllBytes(new File(file.path).toPath());
			for (File f : fs)
				if (f.length() == b.length && Arrays.equals(b, Files.readAllBytes(f.toPath()))) return true;
		} catch (IOException e) {
			CTrace.Log("IsDemoAsset: " + e);
		}
		return false;
	}
}
