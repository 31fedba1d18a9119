package sim.hidevpn.update.model;

/**
 * A newer version offered by the server; changelog is HTML.
 */
public class UpdateInfo {
    public final int versionCode;
    public final String versionName;
    public final String url;
    public final String changelog;

    public UpdateInfo(int versionCode, String versionName, String url, String changelog) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.url = url;
        this.changelog = changelog;
    }
}
