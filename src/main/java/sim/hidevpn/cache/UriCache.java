/*
 * Keeps a saved, bounded list of API endpoint uris and hands out the highest-rated one. The
 * constructor reads the list from an encoded JSON file in the cache directory and falls back to
 * the built-in defaults if that yields nothing. Any add, remove, penalty or blacklist restarts the
 * SaveTask timer. Each tick of that timer writes the list and asks for more uris, as does a
 * getBestUri call that finds no usable entry. Those requests walk four sources in fixed order, and
 * a failing source hands straight over to the next. The list is scanned and changed while holding
 * its monitor.
 */
package sim.hidevpn.cache;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import sim.hidevpn.App;
import sim.hidevpn.cache.model.PrivateUri;
import sim.hidevpn.cache.model.Uri;
import sim.hidevpn.cache.source.BootstrapUriSource;
import sim.hidevpn.cache.source.DefaultUriSource;
import sim.hidevpn.cache.source.RemoteConfigUriSource;
import sim.hidevpn.cache.source.StaticUriSource;
import sim.hidevpn.cache.source.UriSource;
import sim.hidevpn.utils.ByteCodec;
import sim.hidevpn.utils.EventBusHelper;
import sim.hidevpn.utils.IoUtils;
import sim.hidevpn.utils.RepeatingTimer;

public class UriCache {
    private final static String TAG = UriCache.class.getSimpleName();

    /**
     * Used only when the cache file gives no entries.
     */
    private final static Uri[] defaultUris = {
            Uri.create("", 0),
            Uri.create("", 0),
    };

    private final String cachePath;
    /**
     * Order matters: sourceIndex walks it front to back, so DefaultUriSource is asked first and
     * StaticUriSource last.
     */
    private final List<UriSource> sources;
    private final List<Uri> uris;
    private final SaveTask flushTask;
    /**
     * True while a source request is outstanding, so overlapping fetchNextSource calls do not
     * start a second source; either callback clears it.
     */
    private volatile boolean fetching;
    /**
     * Only ever increases, so each source is asked at most once per UriCache, and after four
     * requests fetchNextSource does nothing.
     */
    private int sourceIndex;

    public UriCache(Context context) {
        cachePath = context.getCacheDir() + "/api_uris";
        flushTask = new SaveTask();
        sources = new ArrayList<>();
        sources.add(new DefaultUriSource());
        sources.add(new BootstrapUriSource());
        sources.add(new RemoteConfigUriSource());
        sources.add(new StaticUriSource());
        uris = loadUris(cachePath);
        if (uris.isEmpty()) {
            uris.addAll(Arrays.asList(defaultUris));
        }
    }

    /**
     * A null read leaves the list empty. If parsing throws partway, the entries read before the
     * error are kept.
     */
    private static List<Uri> loadUris(String path) {
        List<Uri> l = new ArrayList<>();
        String data = IoUtils.readFile(path);
        if (data != null) {
            data = ByteCodec.decode(data);
            try {
                JSONArray list = new JSONArray(data);
                for (int i = 0; i < list.length(); i++) {
                    l.add(Uri.fromJson(list.getJSONObject(i)));
                }
            } catch (JSONException ignored) {}
        }
        return l;
    }

    /**
     * If building the JSON throws, nothing is written and the previous file stays as it was.
     */
    private static void saveUris(String path, List<Uri> uriList) {
        String json = null;
        try {
            JSONArray list = new JSONArray();
            final int size = uriList.size();
            for (int i = 0; i < size; i++) {
                list.put(uriList.get(i).toJson());
            }
            json = list.toString();
        } catch (JSONException ignored) {}
        if (json != null) {
            IoUtils.writeFile(path, ByteCodec.encode(json));
        }
    }

    // Asks the next source for uris; on failure moves on to the following one.
    private void fetchNextSource() {
        if (!fetching && sourceIndex < sources.size()) {
            fetching = true;
            // Post-increment advances past this source before fetching, so a failure moves on to
            // the following one.
            final UriSource source = sources.get(sourceIndex++);
            source.fetch(new UriSource.Callback() {
                @Override
                public void onFailure() {
                    // Must be cleared before recursing, or the guard would block the next source.
                    fetching = false;
                    fetchNextSource();
                }

                @Override
                public void onSuccess(List<Uri> v) {
                    final int size = v.size();
                    for (int i = 0; i < size; i++) {
                        addUri(v.get(i));
                    }
                    // Success does not ask the next source; that waits for a later tick or
                    // getBestUri call.
                    fetching = false;
                }
            });
        }
    }

    private void addUri(Uri v) {
        synchronized (uris) {
            // Duplicate urls are dropped and do not restart the save timer.
            if (containsUri(v.url)) {
                return;
            }
            uris.add(v);
            // keep the list bounded by dropping the worst entry
            if (uris.size() > 60) {
                removeWorstUri();
            }
        }
        flushTask.restart();
    }

    /**
     * Linear scan on exact url equality; it takes no lock itself, so callers hold the list's
     * monitor.
     */
    private boolean containsUri(String uri) {
        final int size = uris.size();
        for (int i = 0; i < size; i++) {
            if (uris.get(i).url.equals(uri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strict < gives ties to the earliest index. For example, with ratings 0, -2, -2 the entry at
     * index 1 goes. The newly added entry is removed if its rating is lowest.
     */
    private void removeWorstUri() {
        int minR = Integer.MAX_VALUE;
        int idx = -1;
        final int size = uris.size();
        for (int i = 0; i < size; i++) {
            final int r = uris.get(i).getRating();
            if (r < minR) {
                minR = r;
                idx = i;
            }
        }
        uris.remove(idx);
    }

    /**
     * Picks the highest rating; strict < keeps the earlier of equal ratings, so ratings 3, 6, 6
     * return the first 6. The winner may itself be unusable, and the result is null only for an
     * empty list.
     */
    public Uri getBestUri() {
        Uri bestUri = null;
        boolean hasUsable = false;
        synchronized (uris) {
            final int size = uris.size();
            for (int i = 0; i < size; i++) {
                final Uri uri = uris.get(i);
                if (uri.isUsable()) {
                    hasUsable = true;
                }
                if (bestUri == null || bestUri.getRating() < uri.getRating()) {
                    bestUri = uri;
                }
            }
            // no uri with a non-negative rating left, look for more
            if (!hasUsable) {
                // Runs with the lock held. StaticUriSource answers synchronously and re-enters
                // addUri on this thread, which works because Java monitors are reentrant.
                fetchNextSource();
            }
            return bestUri;
        }
    }

    /**
     * Adds the entry as a PrivateUri rated 6; unlike addUri, nothing is trimmed here.
     */
    public void addPrivateUri(String v) {
        synchronized (uris) {
            if (containsUri(v)) {
                return;
            }
            uris.add(new PrivateUri(v, 6));
        }
        flushTask.restart();
    }

    public void penalize(Uri u) {
        u.penalize();
        flushTask.restart();
    }

    public void removeUri(PrivateUri u) {
        synchronized (uris) {
            uris.remove(u);
        }
        flushTask.restart();
    }

    /**
     * Unprobed uris are probed, or any uri when force is set. The state is reset to STATE_NONE
     * first, and each outcome is posted as a PrivateUriProbedEvent.
     */
    public void probe(PrivateUri uri, boolean force) {
        if (uri.getState() == PrivateUri.STATE_NONE || force) {
            uri.reset();
            App.getApiClient().probe(uri, new UriCacheListener() {
                @Override
                public void onProbeSucceeded(PrivateUri p) {
                    p.markConnected();
                    EventBusHelper.post(new PrivateUriProbedEvent(p));
                }

                @Override
                public void onProbeFailed(PrivateUri p) {
                    p.markFailed();
                    EventBusHelper.post(new PrivateUriProbedEvent(p));
                }
            });
        }
    }

    public void blacklist(Uri u) {
        u.blacklist();
        flushTask.restart();
    }

    /**
     * Copies into a new list under the lock; the PrivateUri objects themselves are shared.
     */
    public List<PrivateUri> getPrivateUris() {
        final List<PrivateUri> privateUris = new ArrayList<>();
        synchronized (uris) {
            final int size = uris.size();
            for (int i = 0; i < size; i++) {
                final Uri uri = uris.get(i);
                if (uri instanceof PrivateUri) {
                    privateUris.add((PrivateUri) uri);
                }
            }
        }
        return privateUris;
    }

    public static class PrivateUriProbedEvent {
        public final PrivateUri uri;

        /**
         * Private, so only UriCache creates these events.
         */
        private PrivateUriProbedEvent(PrivateUri uri) {
            this.uri = uri;
        }
    }

    private final class SaveTask extends RepeatingTimer {

        private SaveTask() {
            super(5000);
        }

        @Override
        protected void notifyTick() {
            synchronized (uris) {
                UriCache.saveUris(cachePath, uris);
            }
            // Called after leaving the synchronized block, so the source request runs without
            // holding the list lock.
            fetchNextSource();
        }
    }
}
