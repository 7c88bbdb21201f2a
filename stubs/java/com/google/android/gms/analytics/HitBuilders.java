// Stand-in for Google Analytics' com.google.android.gms.analytics.HitBuilders (play-services-analytics):
// builds the parameter map of a hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {
        private final Map<String, String> mParams = new HashMap<String, String>();

        public ScreenViewBuilder() {
            mParams.put("&t", "screenview");
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mParams);
        }
    }
}
