package com.brividex.nuilibs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brividex.cloud.cloudConstants;

/**
 * Signs in off the UI thread and calls proceed on the UI thread once: with the cloud's answer, or
 * offline when there is no connection or no answer within TIMEOUT ms.
 */
public abstract class LoginWithTimeOut {
	public static int TIMEOUT = 20000;

	private boolean done;

	public abstract void proceed(Result result, boolean offline);

	public void start(Context c, final String email, final String password) {
		final Handler h = new Handler(Looper.getMainLooper());
		final Runnable timeout = () -> finish(new Result(), true);
		if (Functions.checkNet(c) == cloudConstants.CONNECTIONTYPE_NONE) {
			h.post(timeout);
			return;
		}
		h.postDelayed(timeout, TIMEOUT);
		new Thread(() -> {
			final Result r = CloudHandler.login(email, password);
			h.post(() -> {
				h.removeCallbacks(timeout);
				finish(r, false);
			});
		}).start();
	}

	private void finish(Result r, boolean offline) {
		if (done) return;
		done = true;
		CloudHandler.offline = offline;
		proceed(r, offline);
	}
}
