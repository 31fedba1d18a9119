/*
 * Holds a server address with a score. Each penalize lowers it by one, blacklist sets it to
 * Integer.MIN_VALUE, and isUsable holds while it is zero or more. fromJson picks PrivateUri when
 * isPrivate is true, else HostUri when host is non-empty, else a plain Uri; toJson writes the same
 * keys back.
 */
package sim.hidevpn.cache.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import sim.hidevpn.utils.ByteCodec;

public class Uri {
    public final String url;
    private int rating;

    public Uri(String url, int rating) {
        this.url = url;
        this.rating = rating;
    }

    public static Uri create(String url, int rating) {
        // Only create passes the url through ByteCodec.decode; the constructor and fromJson keep
        // it exactly as given.
        return new Uri(ByteCodec.decode(url), rating);
    }

    public static Uri fromJson(JSONObject json) throws JSONException {
        final String url = json.getString("uri");
        final int rating = json.getInt("rating");
        final boolean isPrivate = json.optBoolean("isPrivate", false);
        if (isPrivate) {
            return new PrivateUri(url, rating);
        }
        // A missing key yields null, which TextUtils.isEmpty treats as empty, so the plain Uri
        // branch follows.
        final String host = json.optString("host", null);
        if (!TextUtils.isEmpty(host)) {
            return new HostUri(url, rating, host);
        }
        return new Uri(url, rating);
    }

    public int getRating() {
        return rating;
    }

    public void penalize() {
        // A rating of 0 becomes -1 here, so one penalty takes an address at the threshold out of
        // use.
        rating--;
    }

    public void blacklist() {
        rating = Integer.MIN_VALUE;
    }

    public boolean isUsable() {
        return rating >= 0;
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("uri", url)
                .put("rating", rating)
                .put("isPrivate", this instanceof PrivateUri);
        if (this instanceof HostUri) {
            json.put("host", ((HostUri) this).host);
        }
        return json;
    }

    @Override
    public String toString() {
        return '[' + getClass().getSimpleName() + ", " + url + ", " + rating + ']';
    }
}
