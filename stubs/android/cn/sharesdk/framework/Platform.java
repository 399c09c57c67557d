// Stand-in for ShareSDK's Platform (not served): a plain social share service that records and
// logs what it is asked to share; it sends nothing anywhere.
package cn.sharesdk.framework;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class Platform {

    private final String name;
    /** What this platform was asked to share, oldest first. */
    public final ArrayList<ShareParams> shared = new ArrayList<ShareParams>();

    public Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void share(ShareParams params) {
        shared.add(params);
        Log.i("Platform", name + " shares " + params);
    }

    /** What to share, by key (for example "title", "text", "url", "imagePath"). */
    public static class ShareParams {
        private final HashMap<String, Object> params;

        public ShareParams(HashMap<String, Object> params) {
            this.params = params;
        }

        public void set(String key, Object value) {
            params.put(key, value);
        }

        public Object get(String key) {
            return params.get(key);
        }

        @Override
        public String toString() {
            return params.toString();
        }
    }
}
