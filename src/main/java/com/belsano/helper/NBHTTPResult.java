/*
 * Callback pair through which an HTTP request reports its JSON outcome, success or failure.
 */
package com.belsano.helper;

import org.json.JSONObject;

/**
 * HTTP 请求结果回调
 */
public interface NBHTTPResult {

    void onSuccess(JSONObject data);

    void onFailed(JSONObject data);
}
