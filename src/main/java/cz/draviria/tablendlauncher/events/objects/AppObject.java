/*
 * Plain record of one app's name, version, link and sha256 string; every field is null unless set.
 */
package cz.draviria.tablendlauncher.events.objects;

public class AppObject
{
    public String name = null;
    public String version = null;
    public String link = null;
    public String sha256 = null;

    public AppObject() { }

    public AppObject(String name, String version, String link, String sha256) {
        this.name = name;
        this.version = version;
        this.link = link;
        this.sha256 = sha256;
    }
}
