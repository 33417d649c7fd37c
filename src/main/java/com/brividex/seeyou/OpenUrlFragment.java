/*
 * Lets the user type an address and hands it back to the host activity as an ACTION_VIEW intent
 * with result code 1, then finishes that activity. The Open button first asks isNetAllowed; if a
 * prompt is shown instead, its accept listener stores DownloadData 3 in the Cloud settings and
 * then opens. checkUrl adds an http scheme when none is present and strips line breaks.
 */
package com.brividex.seeyou;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.brividex.seeyou.nproxy.SeeYou;

public class OpenUrlFragment extends Fragment {
	public static OpenUrlFragment newInstance(int index) {
		OpenUrlFragment f = new OpenUrlFragment();

		// Supply index input as an argument.
		Bundle args = new Bundle();
		args.putInt("index", index);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no parent container there is nowhere to show the layout, so no view is created.
		if (container == null) {
			return null;
		}

		this.getActivity().setTitle(getString(R.string.From)+" "+getString(R.string.URL));

		return inflater.inflate(R.layout.open_url, container, false);
	}

	Button btnOpen;
	EditText etUrl;
	ImageView ivClear;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);


		btnOpen=(Button)getActivity().findViewById(R.id.btnOpenFromUrl);
		etUrl=(EditText)getActivity().findViewById(R.id.etUrl);
		ivClear=(ImageView)getActivity().findViewById(R.id.ivOpenUrlClear);

		btnOpen.setOnClickListener(onOpenListener);
		ivClear.setOnClickListener(onClearListener);
	}

	View.OnClickListener onOpenListener = new View.OnClickListener() {
		public void onClick(View v) {
			// When this returns false nothing opens here; onNetAllowedListener opens after the
			// prompt is accepted.
			if (SeeYouActivity.isNetAllowed(getActivity(), onNetAllowedListener))
				openFromUrl();
		}
	};

	View.OnClickListener onClearListener = new View.OnClickListener() {
		public void onClick(View v) {
			etUrl.setText("");
		}
	};

	public static String checkUrl(String rawUrl){
		String url=rawUrl;
		// The scheme is checked without line breaks and in any case.
		String lowerUrl=rawUrl.replaceAll("[\r\n]","").toLowerCase();
		if (!lowerUrl.startsWith("http://")&&!lowerUrl.startsWith("https://"))
			url="http://"+rawUrl;
		url=url.replaceAll("[\n]","");
		url=url.replaceAll("[\r\n]","");
		return url;
	}

	private void openFromUrl(){
		String sUrl=etUrl.getText().toString();
		// The length is taken before checkUrl, so a raw "a.com" (5 characters) is dropped without
		// any message.
		if (sUrl.length() < 9) { // too short to hold a usable address
			return;
		}

		sUrl=checkUrl(sUrl);

		Intent data = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
		// Tells the receiver to assume the igc extension when the address gives none.
		data.putExtra("Download.from.url.default.extension", "igc");
		// Result code 1 is one of the two codes OpenMainFragment.onActivityResult passes on.
		getActivity().setResult(1, data);
		getActivity().finish();
	}

	DialogInterface.OnClickListener onNetAllowedListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			XmlSettings xml=new XmlSettings(SeeYou.GetSettings("Cloud"));
			xml.setValue("DownloadData", "3");
			xml.saveSetting("Cloud");

			dialog.cancel();
			openFromUrl();
		}
	};
}
