/*
 * Shows the About screen. It inflates the settings_about layout, and once the activity exists it
 * fills in the version, build date and site link. A developer notice appears only when
 * CloudHandler.isDev is set, and a Bugsense notice only when Functions.isBugsenseEnabled returns
 * false. A button reads License.txt from the app assets and shows it in an alert dialog.
 */
package com.brividex.seeyou;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brividex.nuilibs.CloudHandler;
import com.brividex.nuilibs.Functions;

import java.io.IOException;
import java.io.InputStream;

public class AboutFragment extends Fragment {
	TextView tvDate;
	TextView tvVersion;
	TextView tvLink;
	TextView tvDevelop;
	TextView tvBugsense;
	Button btnLicense;

	/**
	 * Stores index in the arguments bundle so it survives fragment recreation; getShownIndex reads
	 * it back and gives 0 when it is absent.
	 */
	public static AboutFragment newInstance(int index) {
		AboutFragment f = new AboutFragment();

		// Supply index input as an argument.
		Bundle args = new Bundle();
		args.putInt("index", index);
		f.setArguments(args);

		return f;
	}

	public int getShownIndex() {
		return getArguments().getInt("index", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container the fragment has nowhere to attach, so it returns no view at all.
		if (container == null) {
			return null;
		}
		getActivity().setTitle(R.string.About);
		View v = inflater.inflate(R.layout.settings_about, container, false);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up through the activity rather than the inflated view, which only finds
		// them once this fragment's layout is attached; that is why the lookup happens in this
		// callback.
		tvDate = (TextView) getActivity().findViewById(R.id.textViewDate);
		tvVersion = (TextView) getActivity().findViewById(R.id.textViewVersion);
		tvLink = (TextView) getActivity().findViewById(R.id.textViewAboutLink);
		tvDevelop = (TextView) getActivity().findViewById(R.id.tvDevelop);
		tvBugsense = (TextView) getActivity().findViewById(R.id.tvBugsense);
		btnLicense = (Button) getActivity().findViewById(R.id.btnAboutOpenLicense);

		tvVersion.setText(getString(R.string.Version) + ": " + Functions.getAppVersionName(getActivity()));
		String sDate = Functions.getAppBuildDate(getActivity());
		tvDate.setText(getResources().getString(R.string.BuildDate) + ": " + sDate);
		tvLink.setText("www.brividex.com");
		btnLicense.setOnClickListener(onLicenseClick);

		// Both notices are reset to hidden on every call, then shown only when their condition
		// holds.
		tvDevelop.setVisibility(View.GONE);
		if (CloudHandler.isDev) {
			tvDevelop.setVisibility(View.VISIBLE);
		}
		tvBugsense.setVisibility(View.GONE);
		if (!Functions.isBugsenseEnabled()) {
			tvBugsense.setVisibility(View.VISIBLE);
		}

	}

	View.OnClickListener onLicenseClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			InputStream inputStream = null;
			try {
				inputStream = getActivity().getAssets().open("License.txt");
			} catch (IOException e) {
				Log.e("Error reading license.txt: ", e.getMessage());
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// The whole License.txt text becomes the dialog message, and convertStreamToString
			// closes the asset stream after reading it.
			builder.setMessage(convertStreamToString(inputStream));
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	};

	public static String convertStreamToString(java.io.InputStream is) {
		// The \A delimiter matches only at the start of input, so next() returns the entire stream
		// as one token; an empty stream yields "".
		java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
		String text = s.hasNext() ? s.next() : "";
		// Closing the scanner closes the stream too.
		s.close();
		return text;
	}
}
