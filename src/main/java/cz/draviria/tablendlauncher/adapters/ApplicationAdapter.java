/*
 * Supplies the launcher's application grid: each cell shows an app's label in a bold font and an
 * icon, preferring a bitmap from IconFactory keyed by "<package>.png" and otherwise using the
 * PackageManager icon. The cell layout is picked from the total item count when a cell is first
 * inflated. Tapping the icon starts the app's launch intent and shows a toast with its name. The
 * list given to the constructor is kept by reference, so getCount and getView read its current
 * contents.
 */
package cz.draviria.tablendlauncher.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cz.draviria.tablendlauncher.R;
import cz.draviria.tablendlauncher.utils.FontLoader;

import java.util.List;

/**
 * Adapter for grid with applications.
 */
public class ApplicationAdapter extends ArrayAdapter<ApplicationInfo> {

	/**
	 * May be null; getCount then reports 0 and getItem returns null.
	 */
	private List<ApplicationInfo> appsList = null;
	private Context context;
	private PackageManager packageManager;

	public ApplicationAdapter(Context context, int textViewResourceId,
			List<ApplicationInfo> appsList) {
		super(context, textViewResourceId, appsList);
		this.context = context;
		this.appsList = appsList;
		packageManager = context.getPackageManager();
	}

	@Override
	public int getCount() {
		return ((null != appsList) ? appsList.size() : 0);
	}

	@Override
	public ApplicationInfo getItem(int position) {
		return ((null != appsList) ? appsList.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Layout follows the total count: 0 to 2 apps use app_item_1x1_2x1, 3 or 4 use
			// app_item_3x1_4x1, 5 or more use app_item_5x2; e.g. a count of 4 picks
			// app_item_3x1_4x1. The choice happens only when inflating, so a recycled view keeps
			// the layout chosen for the count at its creation.
			int count = getCount();
			int item_layout = (count > 2) ? ((count > 4) ? R.layout.app_item_5x2
					: R.layout.app_item_3x1_4x1)
					: R.layout.app_item_1x1_2x1;
			view = layoutInflater.inflate(item_layout, null);
			view.setOnClickListener(null); /* disable click listener from layouts */
		}

		ApplicationInfo data = appsList.get(position);
		if (data != null) {
			ImageView iconview = (ImageView) view
					.findViewById(R.id.grid_item_image);
			// Package and label are captured as finals for the listener, which is replaced on
			// every bind so a recycled view launches the app now shown at its position.
			final String pName = data.packageName;
			final String aName = data.loadLabel(packageManager).toString();
			iconview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchApp(pName, aName);
				}
			});
			
			TextView appName = (TextView)view.findViewById(R.id.grid_item_label);
            appName.setTypeface(FontLoader.getTypeface(context, Typeface.BOLD));
			appName.setText(data.loadLabel(packageManager));
			
			// A custom high-resolution bitmap takes precedence; null means none exists for this
			// package, so the system icon is loaded instead.
			Bitmap bitmap = IconFactory.getHiIconBitmap(data.packageName+".png");
			if(bitmap != null) {
				iconview.setImageBitmap(bitmap);
			} else {
				iconview.setImageDrawable(data.loadIcon(packageManager));
			}
			
		}
		return view;
	}

	/**
	 * Starts the package's launch intent with FLAG_ACTIVITY_CLEAR_TOP and toasts the label. Any
	 * exception thrown while resolving or starting the intent is caught and reported as a "<label>
	 * not found!" toast instead.
	 */
	private void launchApp(String packageName, String appName) {
		try {
			Intent intent = packageManager
					.getLaunchIntentForPackage(packageName);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (intent != null) {
				context.startActivity(intent);
			}
			Toast.makeText(context, appName, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(context, appName + " not found!", Toast.LENGTH_SHORT)
					.show();
		}
	}

}
