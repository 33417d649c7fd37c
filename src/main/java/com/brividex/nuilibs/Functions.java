package com.brividex.nuilibs;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brividex.cloud.CCloud;
import com.brividex.cloud.CTrace;
import com.brividex.cloud.cloudConstants;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Functions {

	/** 0 without a connection, CONNECTIONTYPE_GSM on mobile data, CONNECTIONTYPE_WIFI otherwise. */
	public static int checkNet(Context c) {
		NetworkInfo n = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (n == null || !n.isConnected()) return cloudConstants.CONNECTIONTYPE_NONE;
		return n.getType() == ConnectivityManager.TYPE_MOBILE ? cloudConstants.CONNECTIONTYPE_GSM : cloudConstants.CONNECTIONTYPE_WIFI;
	}

	/** Shows text in a dialog; nothing for null or empty text. */
	public static void showErrorDialog(Context c, String text) {
		if (text == null || text.length() == 0) return;
		new AlertDialog.Builder(c).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
	}

	public static boolean isBugsenseEnabled() {
		return true;
	}

	public static void reportEventAndErrorToBugsense(Context c, Result r, String event) {
		if (isBugsenseEnabled())
			Answers.getInstance().logCustom(new CustomEvent(event + " (" + r.HttpCode + ") " + r.Errors));
	}

	public static String getDeviceID(Context c) {
		return Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getAppVersionName(Context c) {
		try {
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/** The date of the installed package file, "" when unknown. */
	public static String getAppBuildDate(Context c) {
		String apk = c.getApplicationInfo().sourceDir;
		long t = apk == null ? 0 : new File(apk).lastModified();
		return t == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(t));
	}

	/** Log tag of the native trace (CTrace). */
	public static void setNLog(String tag) {
		CTrace.tag = tag;
	}

	/** Log tag of the cloud client's transfers (CTrace). */
	public static void setCurlLog(String tag) {
		CTrace.tag = tag;
	}

	/** Sizes the list to all its rows, for a list inside a scrolling view. */
	public static void setListViewHeightBasedOnChildren(ListView lv) {
		ListAdapter a = lv.getAdapter();
		if (a == null) return;
		int h = 0, w = View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.AT_MOST);
		for (int i = 0; i < a.getCount(); i++) {
			View v = a.getView(i, null, lv);
			v.measure(w, View.MeasureSpec.UNSPECIFIED);
			h += v.getMeasuredHeight();
		}
		ViewGroup.LayoutParams p = lv.getLayoutParams();
		p.height = h + lv.getDividerHeight() * Math.max(0, a.getCount() - 1);
		lv.setLayoutParams(p);
	}

	/** The cloud record kept beside a file: "/d/f.igc" gives "/d/.f.igc.seeyou". */
	public static String getCloudFilePath(File f) {
		return f.getParent() + "/." + f.getName() + ".seeyou";
	}

	/** Uploads the flight into the signed-in account and keeps its cloud record at cloudPath. */
	public static Result uploadToCUC(String path, String cloudPath, CloudHandler.ProgressCallBackObject progress) {
		int[] code = {0};
		String[] err = {""};
		File from = new File(path), to = CloudHandler._cloud.UploadTarget(from.getName(), code, err);
		if (to == null) return new Result(false, 0, err[0], code[0]);
		Result r = CloudHandler.transfer(from, new File(to.getParent(), "." + to.getName() + ".part"), to, progress);
		if (r.Result) CloudHandler.metadataToCache(CloudHandler.user_ID, CCloud.GetAsset(to), null, cloudPath);
		return r;
	}
}
