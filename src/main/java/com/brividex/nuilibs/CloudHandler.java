package com.brividex.nuilibs;

import android.content.Context;

import com.brividex.cloud.CCloud;
import com.brividex.cloud.CJAccount;
import com.brividex.cloud.CJAsset;
import com.brividex.cloud.CJFileDetail;
import com.brividex.cloud.CJLabel;
import com.brividex.cloud.CJsonArray;
import com.brividex.cloud.CJsonFacetArray;
import com.brividex.cloud.CJsonSearchResult;
import com.brividex.cloud.CTrace;
import com.brividex.cloud.eAssetScope;
import com.brividex.cloud.eChannelType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

/**
 * The app's state of the cloud (signed in, user, licence) and its calls to the cloud client.
 */
public class CloudHandler {
	public static CCloud _cloud = new CCloud();
	public static boolean loggedIn, offline, license, isDev;
	public static long user_ID = -1;

	public interface ProgressCallBackObject {
		/** Bytes done of total; false cancels the transfer. */
		boolean TransferProgress(long done, long total);
	}

	/** ValueLong is the value on success, or the HTTP-style code (400 or more) on failure. */
	private static Result answer(int code, long value, String error) {
		return new Result(code < 400, code < 400 ? value : code, code < 400 ? "" : error, code);
	}

	/** Signs in; ValueLong is the account id. */
	public static Result login(String email, String password) {
		long[] id = {0};
		String[] err = {""};
		return answer(_cloud.Login(email, password, id, err), id[0], err[0]);
	}

	/** Creates a cloud account (not signed in); ValueLong is its id. */
	public static Result register(Context c, String email, String password, String firstName, String lastName) {
		long[] id = {0};
		String[] err = {""};
		return answer(_cloud.Register(email, password, firstName, lastName, id, err), id[0], err[0]);
	}

	public static void logout() {
		_cloud.Logout();
		loggedIn = offline = license = false;
		user_ID = -1;
	}

	public static void getAccount(CJAccount account) {
		account.setId(user_ID);
	}

	/** Result is the licence (the stand-in server always refuses); ValueString the licence text to store. */
	public static Result checkLicense(CJAccount account, boolean fromServer, String currentLicense) {
		return new Result(_cloud.CheckLicense(account), 0, "No licence.", 403);
	}

	public static CJLabel[] getLabels() {
		return _cloud.GetLabels();
	}

	public static CJLabel[] getChannels(CJAccount account, eChannelType type) {
		return _cloud.GetChannels(type);
	}

	public static CJLabel[] getChannelLabels(CJLabel channel) {
		return _cloud.GetChannelLabels(channel);
	}

	/** filterName "label" with the label id as filterValue, or "" for all; null and error[0] on failure. */
	public static CJsonArray getAssets(CJAccount account, eAssetScope scope, int filter, String filterName, String filterValue,
			int offset, int count, String sort, String[] error) {
		return _cloud.GetAssets(scope, filter, filterName, filterValue, offset, count, new int[1], error);
	}

	public static CJsonSearchResult searchAssets(CJAccount account, eAssetScope scope, String text, int skip, int count,
			CJsonFacetArray facets, String sort, Result result) {
		int[] code = {0};
		String[] err = {""};
		CJsonSearchResult r = _cloud.Search(scope, text, skip, count, facets, code, err);
		result.Result = r != null;
		result.HttpCode = code[0];
		result.Errors = err[0];
		return r;
	}

	public static String getDemosId() {
		return CCloud.Setting("demo");
	}

	public static String getSSpotId() {
		return CCloud.Setting("competitions");
	}

	/** Copies from into tmp with progress, then renames tmp to target. */
	static Result transfer(File from, File tmp, File target, Object progress) {
		ProgressCallBackObject p = (ProgressCallBackObject) progress;
		long total = from.length(), done = 0;
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(tmp)) {
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0; ) {
				out.write(b, 0, n);
				done += n;
				if (p != null && !p.TransferProgress(done, total)) throw new IOException("Transfer cancelled");
			}
		} catch (IOException e) {
			tmp.delete();
			return new Result(false, 0, e.getMessage(), 500);
		}
		target.delete();
		if (!tmp.renameTo(target)) return new Result(false, 0, "Can't write " + target, 500);
		return new Result(true, total, "", 200);
	}

	/** Downloads the detail's file to target (through tmp; its folder is made when missing) and keeps its metadata beside it. */
	public static Result downloadFile(CJFileDetail detail, String target, String tmp, Object progress) {
		File from = new File(URI.create(detail.getUri()));
		new File(target).getParentFile().mkdirs();
		Result r = transfer(from, new File(tmp), new File(target), progress);
		if (r.Result) metadataToCache(user_ID, CCloud.GetAsset(from), detail, Functions.getCloudFilePath(new File(target)));
		return r;
	}

	public static void metadataToCache(long userId, CJAsset asset, CJFileDetail detail, String filename) {
		if (!asset.Save(new File(filename))) CTrace.Log("metadataToCache failed: " + filename);
	}

	/** Reads the metadata kept beside file into asset. */
	public static Result getMetadataFromCache(CJAsset asset, boolean withOptimizations, File file) {
		boolean ok = asset.Load(new File(Functions.getCloudFilePath(file)));
		return new Result(ok, 0, ok ? "" : "No metadata for " + file, ok ? 200 : 404);
	}

	/** Reads the asset's metadata again from the cloud. */
	public static Result getMetadataExtended(CJAsset asset) {
		int[] code = {0};
		String[] err = {""};
		boolean ok = _cloud.GetMetadata(asset, code, err);
		return new Result(ok, 0, err[0], code[0]);
	}
}
