/*
 * Stand-in for BlurView's RenderScriptBlur (eightbitlab.com.blurview.RenderScriptBlur), whose RenderScript is native
 * and cannot run on a JVM: the algorithm a BlurView is set up with; the plain BlurView stand-in dims instead of
 * blurring. Written from this app's calls only.
 */
package eightbitlab.com.blurview;

import android.content.Context;

public class RenderScriptBlur implements BlurAlgorithm {

    public RenderScriptBlur(Context context) {
    }
}
