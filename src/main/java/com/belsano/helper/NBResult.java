package com.belsano.helper;

import java.util.Collections;
import java.util.Map;

/**
 * SDK 结果回调
 */
public interface NBResult {

    /**
     * Empty data for results that carry nothing.
     */
    Map<String, String> DEFAULT_RESULT = Collections.emptyMap();

    void onResult(int code, Map<String, String> map);
}
