/*
 * One log entry made of a millisecond timestamp, a tag and a body text; the timestamp can be set
 * or read as epoch milliseconds or as a Date.
 */
package cz.draviria.tablendlauncher.log;

import java.util.Date;

public class LogItem
{
    /**
     * Kept only as epoch milliseconds; the Date overloads convert, and getTimestampDate builds a
     * new Date on each call.
     */
    private long timestamp = 0; // TIMESTAMP (miliseconds)
    private String tag = ""; // TAG
    private String body = ""; // BODY

    public LogItem() { }

    public LogItem(long timestamp, String tag, String body) {
        this.timestamp = timestamp;
        this.tag = tag;
        this.body = body;
    }

    /**
     * A null Date throws NullPointerException here, as does the Date setter.
     */
    public LogItem(Date timestamp, String tag, String body) {
        this.timestamp = timestamp.getTime();
        this.tag = tag;
        this.body = body;
    }

    public long getTimestampMils() {
        return timestamp;
    }

    public Date getTimestampDate() {
        return new Date(timestamp);
    }

    public String getTag() {
        return tag;
    }

    public String getBody() {
        return body;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp.getTime();
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
