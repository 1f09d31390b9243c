/*
 * Stand-in for NoHttp's Headers, which cannot be had here: the response headers of a download,
 * by name (case-insensitive), as the connection reported them.
 */
package com.nbyanzhenjie.nohttp;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Headers extends TreeMap<String, List<String>> {

    public Headers(Map<String, List<String>> fields) {
        super(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> e : fields.entrySet()) {
            // HttpURLConnection files the status line under a null name.
            if (e.getKey() != null) {
                put(e.getKey(), e.getValue());
            }
        }
    }
}
