// Stand-in for the type org.apache.http.HttpEntity of Android's optional org.apache.http.legacy library (not on the
// platform class path since API 28, and not in the JVM's android-all). Volley's BaseHttpStack and
// AdaptedHttpStack name it only in their deprecated HttpStack bridges, which this app never calls; the JVM's
// verifier (unlike Android's) still resolves the type when Volley's HurlStack is first used, so the type must
// exist. Nothing here calls any of its members, so it declares none.
package org.apache.http;

public interface HttpEntity {
}
