/*
 * Lets the user pick how flight tracks are colored from ten options in a radio-style list backed
 * by the "Track" settings. onActivityCreated builds the static COLORS rows and the adapter,
 * onResume reads ColoringType and checks that row, and onPause writes the selection back, also
 * saving all settings when started as a dialog. Choosing the first row opens a color picker; its
 * result is stored in CustomColor as a packed RGBA long and shown as RRGGBB hex. The second row is
 * grayed and ignores clicks.
 */
package com.brividex.seeyou;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brividex.seeyou.nproxy.SeeYou;

import yuku.ambilwarna.AmbilWarnaDialog;

public class ColorFragment extends Fragment {
	ListView lvColor;
	/**
	 * Static, so the rows and the selection are shared by every instance; each onActivityCreated
	 * rebuilds the rows.
	 */
	static ColorListData[] COLORS = new ColorListData[10];
	ColorAdapterForCustomList adapter;
	XmlSettings _color;
	boolean asDialog;

	final static int defaultSelected = 0;
	static int selected = defaultSelected;

	public static ColorFragment newInstance(int index) {
		ColorFragment f = new ColorFragment();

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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}

		getActivity().setTitle(R.string.TrackColor);
		View v = inflater.inflate(R.layout.settings_trackcolor, container,
				false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		lvColor = (ListView) getActivity().findViewById(R.id.listViewTrackColor);
		_color = new XmlSettings(SeeYou.GetSettings("Track"));

		COLORS[0] = new ColorListData(getString(R.string.Fixed), false,
				"(red)", false);
		COLORS[1] = new ColorListData(getString(R.string.MultipleFlights),
				false, "", false);
		COLORS[2] = new ColorListData(getString(R.string.Altitude), false, "",
				false);
		COLORS[3] = new ColorListData(getString(R.string.GpsAltitude), false,
				"", false);
		COLORS[4] = new ColorListData(getString(R.string.VerticalSpeed), false,
				"", false);
		COLORS[5] = new ColorListData(getString(R.string.GroundSpeed), false,
				"", false);
		COLORS[6] = new ColorListData(getString(R.string.GpsStatus), false, "",
				false);
		COLORS[7] = new ColorListData(getString(R.string.EngineNoiseLevel),
				false, "", false);
		COLORS[8] = new ColorListData(getString(R.string.MeansOfPropulsion),
				false, "", false);
		COLORS[9] = new ColorListData(getString(R.string.TaskSpeed), false, "",
				false);

		adapter = new ColorAdapterForCustomList(getActivity()
				.getApplicationContext(),
				R.layout.settings_trackcolor_listview_item, COLORS);
		lvColor.setAdapter(adapter);

		// This default check is temporary: onResume's loadData replaces it with the stored
		// ColoringType.
		setChecked(defaultSelected);
		selected = defaultSelected;

		String colorStr = _color.getValue("CustomColor");
		// Fallback when CustomColor is missing or not a number: 0xFF0000FF in the RGBA layout,
		// which is displayed as FF0000.
		long color = 0xFF0000FFL;
		try {
			color = Long.parseLong(colorStr);
		} catch (NumberFormatException e) {
		}
		setFixedColorString(color);
		// Row 1 is only grayed here, but onItemClick skips a grayed row 1, so that option cannot
		// be chosen.
		disableMultipleFlights(true);

		lvColor.setOnItemClickListener(onItemClickListener);
		// With start_as_dialog, each completed choice closes the host activity and onPause also
		// saves all settings.
		asDialog = getArguments().getBoolean("start_as_dialog", false);
	}

	public String toHexStringRGB(long color) {
		// Reads red, green and blue from bits 24–31, 16–23 and 8–15 of the layout built by toRGBA,
		// padding each to two digits and dropping alpha, so 0xFF0000FF gives "FF0000".
		String hexR = Long.toHexString(color >> 24 & 0xff);
		String hexG = Long.toHexString(color >> 16 & 0xff);
		String hexB = Long.toHexString(color >> 8 & 0xff);
		String hexColor = "";
		if (hexR.length() == 1) {
			hexR = "0" + hexR;
		}
		if (hexG.length() == 1) {
			hexG = "0" + hexG;
		}
		if (hexB.length() == 1) {
			hexB = "0" + hexB;
		}
		hexColor += hexR;
		hexColor += hexG;
		hexColor += hexB;

		return hexColor.toUpperCase();
	}

	private void setFixedColorString(long color) {
		COLORS[0].color = " (" + toHexStringRGB(color) + ")";
		adapter.notifyDataSetChanged();
	}

	private void disableMultipleFlights(boolean value) {
		// Rebuilds row 1 instead of changing gray in place, keeping its title and check state
		// while resetting its color text to empty.
		COLORS[1] = new ColorListData(COLORS[1].title, COLORS[1].enabled, "",
				value);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();

		loadData();
	}

	@Override
	public void onPause() {
		super.onPause();

		saveData();
		if (asDialog) {
			SeeYou.SaveSettings();
		}
	}

	public void saveData() {
		// Stores the row index as the coloring type, so row order and the stored ColoringType
		// values are tied together.
		_color.setValue("ColoringType", String.valueOf(selected));
		String result = _color.saveSetting("Track");
		SeeYouActivity.showErrorToast(getActivity(), result);
	}

	public void loadData() {
		// Unlike CustomColor there is no fallback here: a stored value that is not an integer from
		// 0 to 9 makes parseInt or setChecked throw.
		selected = Integer.parseInt(_color.getValue("ColoringType"));
		setChecked(selected);
	}

	static class ColorListDataHolder {
		TextView tvTitle;
		RadioButton rbEnabled;
		TextView tvColor;
	}

	public class ColorListData {
		public String title;
		public boolean enabled;
		public String color;
		public boolean gray;

		public ColorListData() {
		}

		public ColorListData(String _title, boolean _enabled, String _color,
				boolean _gray) {
			this.title = _title;
			this.enabled = _enabled;
			this.color = _color;
			this.gray = _gray;
		}
	}

	public class ColorAdapterForCustomList extends ArrayAdapter<ColorListData> {
		Context context;
		int layoutResourceId;
		ColorListData data[] = null;

		public ColorAdapterForCustomList(Context context, int layoutResourceId,
				ColorListData[] data) {
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.data = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ColorListDataHolder holder = null;

			// Inflates a row only when no recycled view is offered; the holder kept in the tag
			// saves the findViewById lookups on reuse.
			if (row == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				row = inflater.inflate(R.layout.settings_trackcolor_listview_item, null);
				holder = new ColorListDataHolder();

				holder.tvTitle = (TextView) row.findViewById(R.id.textViewColorTitle);
				holder.rbEnabled = (RadioButton) row.findViewById(R.id.radioColorEnabled);
				holder.tvColor = (TextView) row.findViewById(R.id.textViewColorColor);
				row.setTag(holder);
			} else {
				holder = (ColorListDataHolder) row.getTag();
			}

			ColorListData d = data[position];
			holder.tvTitle.setText(d.title);
			holder.rbEnabled.setChecked(d.enabled);
			holder.tvColor.setText(d.color);
			// Both colors are set on every call because a recycled row may still carry the other
			// one.
			if (d.gray)
				holder.tvTitle.setTextColor(Color.DKGRAY);
			else
				holder.tvTitle.setTextColor(Color.WHITE);

			return row;
		}
	}

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			if (position == 1) {
				if (!COLORS[1].gray) {
					selected = position;
					setChecked(selected);

					if (asDialog) {
						getActivity().finish();
					}
				}
			} else {
				selected = position;
				setChecked(selected);

				// the fixed color entry opens a color picker
				if (selected == defaultSelected)
					new AmbilWarnaDialog(getActivity(), 0xFF0000, new AmbilWarnaDialog.OnAmbilWarnaListener() {
						@Override
						public void onOk(AmbilWarnaDialog dialog, int color) {
							int r = Color.red(color);
							int g = Color.green(color);
							int b = Color.blue(color);
							// Keeps only RGB from the picker and forces alpha to 255, so red 255,
							// green 128, blue 0 becomes 0xFF8000FF.
							long c = toRGBA(r, g, b, 255);
							ColorFragment.this.setFixedColorString(c);
							// The value is only set on the settings object here; it reaches
							// storage when saveData runs saveSetting.
							_color.setValue("CustomColor", String.valueOf(c));			
							if (asDialog) {
								getActivity().finish();
							}
						}

						@Override
						public void onCancel(AmbilWarnaDialog dialog) {
							// cancel was selected by the user
						}
					}).show();
				else if (asDialog) {
					getActivity().finish();
				}
			}
		}
	};

	public void setChecked(int pos) {
		// Clears every row before checking pos so exactly one radio shows; a pos outside 0..9
		// throws.
		for (int i = 0; i < COLORS.length; i++) {
			COLORS[i].enabled = false;
		}
		COLORS[pos].enabled = true;
		adapter.notifyDataSetChanged();
	}

	public long toRGBA(int r, int g, int b, int a) {
		// r is widened to long before shifting, so r=255 lands in bits 24–31 without turning an
		// int negative.
		return ((long) r << 24) | (g << 16) | (b << 8) | a;
	}
}
