/*
 * Draws a View into an ARGB_8888 bitmap and writes it as a PNG file at the given path, then asks
 * the media scanner to index the file; saveView gets its pixels from viewConversionBitmap.
 */
package com.belsano.helper.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 将 View 保存为图片
 */
public class ViewSaveUtils {

    /**
     * 将 View 绘制为 Bitmap；View 还没有尺寸时先测量并布局
     */
    public static Bitmap viewConversionBitmap(View view) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            // UNSPECIFIED lets the view take its preferred size; laying it out at the origin then
            // gives the nonzero width and height that createBitmap requires, since it throws for a
            // zero size.
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(spec, spec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * 将 View 以 PNG 保存到 path 并通知媒体库；失败时抛出异常
     */
    public static void saveView(Context ctx, View view, String path) throws IOException {
        Bitmap bitmap = viewConversionBitmap(view);
        File file = new File(path);
        File dir = file.getParentFile();
        // Missing parent directories are created first; if that fails, the method throws before
        // any file is opened.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("无法创建目录：" + dir);
        }
        // try-with-resources closes the stream even when compress fails; PNG is lossless, so the
        // quality of 100 is ignored.
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("图片写入失败：" + path);
            }
        }
        // The scan is requested only after the file has been written and closed without error.
        MediaScannerConnection.scanFile(ctx, new String[]{path}, new String[]{"image/png"}, null);
    }
}
