/*
 * Process-wide log buffer that keeps recent entries in one list shared with a list-view adapter,
 * and can scroll an attached ListView to the newest entry. getInstance creates the single instance
 * on first use. addLogItem moves to the given Handler's thread before touching the list, then
 * posts an adapter refresh there. The static timestamp helpers format times through one shared
 * Time object.
 */
package cz.draviria.tablendlauncher.log;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Time;
import android.widget.ListView;

import cz.draviria.tablendlauncher.adapters.LogItemsAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Logger
{
    /**
     * When an add pushes the size above this, the entry at index 0 is dropped, so the list never
     * holds more than 1000 items.
     */
    private static final int MAX_ITEMS = 1000;

    private static Logger instance = null;

    /**
     * Both getTimeStamp overloads reuse this one object, setting it and then formatting it.
     */
    private static Time today = new Time(Time.getCurrentTimezone());

    private static LogItemsAdapter itemsAdapter;
    private static List<LogItem> logItems;

    private static ListView lvLogList = null;

    private Logger(Context context)
    {
        logItems = new ArrayList<LogItem>();
        itemsAdapter = new LogItemsAdapter(context, logItems);
    }

    /**
     * Only the Context from the first call builds the adapter; contexts passed on later calls are
     * ignored.
     */
    public static Logger getInstance(Context context)
    {
        if(instance == null)
            instance = new Logger(context);

        return instance;
    }

    public void setListView(ListView lv) {
        lvLogList = lv;
    }

    public LogItemsAdapter getLogItemsAdapter() {
        return itemsAdapter;
    }

    public void addLogItem(final LogItem logItem, final Handler handler)
    {
        // The list backs the adapter, so with a handler it changes only on the handler's thread.
        if(handler != null && handler.getLooper() != Looper.myLooper())
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    // The repeated call runs on the handler's looper, where the check above passes
                    // and the item is actually added.
                    addLogItem(logItem, handler);
                }
            });
            return;
        }

        logItems.add(logItem);

        if(logItems.size() > MAX_ITEMS)
            logItems.remove(0);

        // With no handler the item is added on the calling thread and neither the adapter nor the
        // ListView is told.
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    if(itemsAdapter != null)
                        itemsAdapter.notifyDataSetChanged();

                    // Scroll DOWN view to bottom
                    if(lvLogList != null)
                        lvLogList.smoothScrollToPosition(logItems.size());
                }
            });
        }
    }

    public List<LogItem> getLogItems() {
        return logItems;
    }

    /**
     * Unlike addLogItem, this notifies the adapter directly on the calling thread.
     */
    public void removeAllLogItems() {
        logItems.clear();

        if(itemsAdapter != null)
            itemsAdapter.notifyDataSetChanged();
    }

    public static long getNow() {
        return (new Date()).getTime();
    }

    public static String getTimeStamp(long time)
    {
        today.set(time);
        // Gives day/month/two-digit year, then a space-padded 24-hour hour, minutes and seconds,
        // e.g. "05/03/14  9:07:02".
        return today.format("%d/%m/%y %k:%M:%S");
    }

    public static String getTimeStamp(Date date)
    {
        today.set(date.getTime());
        return today.format("%d/%m/%y %k:%M:%S");
    }
}
