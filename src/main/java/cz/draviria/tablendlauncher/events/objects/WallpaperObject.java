/*
 * Holds one wallpaper link; it is null unless set.
 */
package cz.draviria.tablendlauncher.events.objects;

public class WallpaperObject
{
    public String link = null;

    public WallpaperObject() { }

    public WallpaperObject(String link) {
        this.link = link;
    }
}
