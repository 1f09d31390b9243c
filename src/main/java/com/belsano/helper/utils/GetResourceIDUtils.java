package com.belsano.helper.utils;

import android.content.Context;

/**
 * 按名称获取资源 id
 */
public class GetResourceIDUtils {

    /**
     * @param type 资源类型，如 layout、id、drawable
     * @param name 资源名称
     * @return 资源 id，找不到时为 0
     */
    public static int getResourceId(Context ctx, String type, String name) {
        int id = 0;
        try {
            id = ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }
}
