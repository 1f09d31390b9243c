/*
 * Stand-in for NoHttp's OkHttp network executor, which cannot be had here. It is only a marker
 * that NoHttp.Config accepts: the requests themselves always go through
 * java.net.HttpURLConnection (see NoHttp.openConnection).
 */
package com.nbyanzhenjie.nohttp;

public class OkHttpNetworkExecutor {
}
