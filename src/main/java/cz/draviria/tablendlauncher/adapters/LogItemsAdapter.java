/*
 * Binds log entries to rows of R.layout.log_item, showing each entry's formatted timestamp in one
 * TextView and its "tag: body" text in another. Rows are inflated only when no view is offered for
 * reuse, and the backing list is held by reference, so the count and contents reflect that list at
 * bind time.
 */
package cz.draviria.tablendlauncher.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.draviria.tablendlauncher.R;
import cz.draviria.tablendlauncher.log.LogItem;
import cz.draviria.tablendlauncher.log.Logger;

import java.util.List;

/**
 * Adapter for List of log items.
 */
public class LogItemsAdapter extends ArrayAdapter<LogItem> {

	/**
	 * Null is accepted: getCount then returns 0 and getItem returns null.
	 */
	private List<LogItem> logsList = null;
	private Context context;

	public LogItemsAdapter(Context context, List<LogItem> logsList) {
		super(context, 0, logsList);
		this.context = context;
		this.logsList = logsList;
	}

	@Override
	public int getCount() {
		return ((null != logsList) ? logsList.size() : 0);
	}

	@Override
	public LogItem getItem(int position) {
		return ((null != logsList) ? logsList.get(position) : null);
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
			view = layoutInflater.inflate(R.layout.log_item, null);
		}

		// A null entry skips binding entirely, leaving whatever text a recycled row last showed.
		LogItem data = getItem(position);
		if (data != null) {
			TextView tvTimestamp = (TextView) view
					.findViewById(R.id.tv_log_timestamp);
			TextView tvTagBody = (TextView) view
					.findViewById(R.id.tv_log_tag_body);
			// The stored millisecond time is formatted by Logger; e.g. tag "PROCESS" and body
			// "Uninstallation done ..." display as "PROCESS: Uninstallation done ...".
			tvTimestamp.setText(Logger.getTimeStamp(data.getTimestampMils()));
			tvTagBody.setText(data.getTag() + ": " + data.getBody());
		}
		return view;
	}

}
