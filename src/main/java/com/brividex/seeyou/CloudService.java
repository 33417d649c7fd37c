/*
 * Uploads flight files one after another in the background and shows progress and finish
 * notifications. A caller sets the static flight_to_upload before starting the service, and
 * addToUploadQueue appends further paths. onCreate either launches an UploadFlight task or queues
 * the path when a task is already running. Each finished task starts the next queued path,
 * isUploading stays true for the whole chain, and the service stops itself once the queue is
 * empty.
 */
package com.brividex.seeyou;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.brividex.nuilibs.Aes;
import com.brividex.nuilibs.CloudHandler;
import com.brividex.nuilibs.FlightUploadNotification;
import com.brividex.nuilibs.Functions;
import com.brividex.nuilibs.Result;

import java.io.File;
import java.util.ArrayList;

public class CloudService extends Service {

	Aes aes = new Aes();
	FlightUploadNotification notificationHandler;

	static ArrayList<String> uploadQueue = new ArrayList<String>();
	public static String flight_to_upload;
	public static boolean isUploading;

	@Override
	public void onCreate() {
		super.onCreate();

		notificationHandler = new FlightUploadNotification(getApplicationContext());

		// With nothing to upload the service ends at once; onDestroy still cancels the upload
		// notification.
		if (flight_to_upload == null) {
			this.stopSelf();
			return;
		}

		if (!isUploading) {
			new UploadFlight(flight_to_upload).execute();
		} else {
			uploadQueue.add(flight_to_upload);
		}
	}

	public static void addToUploadQueue(String path) {
		uploadQueue.add(path);
	}

	@Override
	public void onDestroy() {
		notificationHandler.cancelUploadNotification();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private class UploadFlight extends AsyncTask<Void, Integer, Result> implements CloudHandler.ProgressCallBackObject {
		String f_path, f_name, f_cloud;

		public UploadFlight(String path) {
			f_path = path;
			File f = new File(f_path);
			f_name = f.getName();
			String folder = f.getParent() + "/";
			// The upload target is a hidden sibling of the file, so /sdcard/a/b.igc gives
			// /sdcard/a/.b.igc.seeyou.
			f_cloud = folder + "." + f_name + ".seeyou";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isUploading = true;
			notificationHandler.startUploadNotification(f_name);
		}

		@Override
		protected Result doInBackground(Void... params) {
			return Functions.uploadToCUC(f_path, f_cloud, this);
		}

		@Override
		protected void onPostExecute(Result result) {
			super.onPostExecute(result);

			String msg;
			if (result.Result) {
				msg = getString(R.string.FlightUploaded);
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				
				Answers.getInstance().logCustom(new CustomEvent("Upload success"));
			}
			else {
				msg = result.Errors;
				// Without an error text, falls back to the generic message followed by
				// result.Result, which is false on this branch.
				if (msg == null || msg.equals("")) {
					msg = getString(R.string.ErrorDuringUpload);
					msg = msg + " " + result.Result;
				}

				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			}

			notificationHandler.cancelUploadNotification();
			Intent intent = new Intent(getApplicationContext(), SeeYouActivity.class);
			notificationHandler.startFinishNotification(result.Result, f_name, intent);

			// The next task is built before index 0 is removed, so it already holds that path, and
			// isUploading stays true between tasks.
			if (uploadQueue.size() > 0) {
				new UploadFlight(uploadQueue.get(0)).execute();
				uploadQueue.remove(0);
			} else {
				isUploading = false;
				CloudService.this.stopSelf();
			}
		}

		@Override
		public boolean TransferProgress(long dataSent, long totalSize) {
			int prog = 0;
			// The percentage uses long arithmetic, so 512 of 2048 gives 25. A zero or negative
			// total shows 0, and values above 100 are clamped.
			if (totalSize > 0) {
				prog = (int) ((dataSent * 100) / totalSize);
			}
			if (prog > 100)
				prog = 100;

			notificationHandler.updateUploadNotification(prog);
			return true;
		}
	}
}
