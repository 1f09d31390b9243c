package com.belsano.main;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.qq.gdt.action.GDTAction;

/**
 * Must be the app's Application so that BELSANOApplicationMethods, PassportOneLogin and GDT are set
 * up before any Activity runs.
 */
public class BELSANOApplication extends Application {
    private static Context mAppContext;
    private static String TAG = "BELSANOApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        mAppContext = getApplicationContext();
        NBApplicationInit(mAppContext);
    }

    private void NBApplicationInit(Context context) {
        BELSANOApplicationMethods.init(context);

        PassportOneLogin.init(context);
//        统计（直投）
        statisticsApplicationInit(context);


    }

    private void statisticsApplicationInit(Context context) {
        //        广点通
        try {
            // Same id/key condition as isOpenGDT in BELSANO. Init exceptions are swallowed.
            if (!ConstSDK.GDT_ID.equals("") && !ConstSDK.GDT_KEY.equals("")) {
                GDTAction.init(context, ConstSDK.GDT_ID, ConstSDK.GDT_KEY);
                Log.d(TAG, "gdt初始化成功：" + ConstSDK.GDT_ID);
            }

        } catch (Exception e) {
            Log.d(TAG, "广点通初始化异常：" + ConstSDK.GDT_ID);
        }

    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return mAppContext;
    }
}
