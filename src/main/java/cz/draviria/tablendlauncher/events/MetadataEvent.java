/*
 * Carries the app list, ad and wallpaper from one metadata payload. Callers fill it through the
 * add and set methods, then read it back, and any of the three parts may be absent.
 */
package cz.draviria.tablendlauncher.events;

import cz.draviria.tablendlauncher.events.objects.AdObject;
import cz.draviria.tablendlauncher.events.objects.AppObject;
import cz.draviria.tablendlauncher.events.objects.WallpaperObject;

import java.util.ArrayList;

public class MetadataEvent
{
    /**
     * Stays null until the first addAppObject call, so an event with no apps never allocates a
     * list.
     */
    private ArrayList<AppObject> apps = null;
    private AdObject ad = null;
    private WallpaperObject wallpaper = null;

    public MetadataEvent() { }

    public void addAppObject(AppObject app) {
        if(apps == null)
            apps = new ArrayList<AppObject>();

        apps.add(app);
    }

    public void setAdObject(AdObject ad) {
        this.ad = ad;
    }

    public void setWallpaperObject(WallpaperObject wallpaper) {
        this.wallpaper = wallpaper;
    }

    /**
     * Returns null, not an empty array, when no app was added; otherwise a new array in insertion
     * order.
     */
    public AppObject[] getApps() {
        AppObject objects[] = null;
        if(apps != null && apps.size() > 0) {
            objects = new AppObject[apps.size()];
            objects = apps.toArray(objects);
        }
        return objects;
    }

    public AdObject getAdObject() {
        return ad;
    }

    public  WallpaperObject getWallpaperObject() {
        return wallpaper;
    }
}
