/*
 * Plain record of one ad's settings, filled field by field or all at once through the six-argument
 * constructor.
 */
package cz.draviria.tablendlauncher.events.objects;

public class AdObject
{
    public String content_type = null;
    public String link = null;
    public String campaign_name = null;
    /**
     * The numeric settings default to 0 and the strings to null when the empty constructor is
     * used.
     */
    public int delay = 0;
    public int skip_ad = 0;
    public int show_for = 0;

    public AdObject() { }

    public AdObject(String content_type, String link, String campaign_name,
                    int delay, int skip_ad, int show_for)
    {
        this.content_type = content_type;
        this.link = link;
        this.campaign_name = campaign_name;
        this.delay = delay;
        this.skip_ad = skip_ad;
        this.show_for = show_for;
    }
}
