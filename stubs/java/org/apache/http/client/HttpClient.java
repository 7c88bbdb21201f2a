// Stand-in for the type org.apache.http.client.HttpClient of Android's optional org.apache.http.legacy library
// (not on the platform class path since API 28, and not in the JVM's android-all). Volley names it only in its
// fallback for API levels below 9, which never runs; the JVM's verifier (unlike Android's) still resolves the
// type when it loads Volley.newRequestQueue, so the type must exist. Nothing here calls any of its members, so it
// declares none.
package org.apache.http.client;

public interface HttpClient {
}
