/*
 * Drives the OnePassHelper singleton for one-tap login. init configures the SDK, enables number
 * caching and stores a static listener; startGOP passes that listener to getToken, so init must
 * come first or a null listener is used. Token results are only logged here. cancel and the
 * cached-number getters delegate straight to the helper.
 */
package com.belsano.main;

import android.content.Context;

import com.geetest.onepassv2.OnePassHelper;
import com.geetest.onepassv2.listener.OnePassListener;
import com.belsano.helper.utils.NBUtils;

import java.util.List;

import org.json.JSONObject;


/**
 * 一键登录
 */
public class NBOnePass {

    private static OnePassListener onePassListener;

    /**
     * 初始化一键登录SDK
     */
    protected static void init(Context context) {
        OnePassHelper.with().init(context, ConstSDK.APP_ID_OL, 8000);
        // The callbacks only log: a token or failure is never passed back to any caller of
        // startGOP.
        onePassListener = new OnePassListener() {
            @Override
            public boolean onAlgorithm() {
                return super.onAlgorithm();
            }

            @Override
            public void onTokenSuccess(JSONObject jsonObject) {
                NBUtils.log("NB-NBOnePass", "onTokenSuccess:" + jsonObject.toString());
            }

            @Override
            public void onTokenFail(JSONObject jsonObject) {
                NBUtils.log("NB-NBOnePass", "本机认证失败");
            }
        };
        // Enables the number cache that getCachedNumber and getCachedNumbers read.
        OnePassHelper.with().setCacheNumberEnable(true);
    }

    /**
     * 启动一键登录获取token流程
     */
    protected static void startGOP(String bizParam) {
        OnePassHelper.with().getToken(bizParam, onePassListener);
    }

    protected static void cancel() {
        OnePassHelper.with().cancel();
    }

    protected static String getCachedNumber() {
        return OnePassHelper.with().getCachedNumber();
    }

    /**
     * The package name is passed unchanged to the helper's lookup.
     */
    protected static List<String> getCachedNumbers(String activityPackageName) {
        return OnePassHelper.with().getCachedNumbers(activityPackageName);
    }
}
