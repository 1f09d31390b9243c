/*
 * Tests the update dialog that init shows when the server's version is newer than the app's, and
 * what follows the choice to update. A forced update opens the download URL in a viewer and stops
 * init, while an optional one can be ignored. An in-app download shows a progress HUD, compares
 * the file's signer with the installed app's, and either opens the installer or deletes the file
 * and offers retry or exit. Because those paths call System.exit, a security manager set before
 * each test turns exit into ExitCalled, and it is removed afterwards.
 */
package com.callevik.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.callevik.backend.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.security.Permission;

/** The update check of /game/check's version_info, run when init reaches initAfter. */
public class UpdateCheckTest extends DemoRobolectric {

    /**
     * The folder under external storage where the download is written; apkPath builds the full
     * file path from it.
     */
    private static final String APK_DIR = "/belsano/";

    /** Thrown in place of System.exit, which the download paths call. */
    static class ExitCalled extends SecurityException {
        ExitCalled() {
            super("System.exit");
        }
    }

    @Before
    public void trapExit() {
        // Both checkPermission overrides allow everything, so checkExit is the only check that
        // changes behaviour.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing here keeps System.exit from ending the test JVM. The exception travels
                // up through whichever call triggered the exit.
                throw new ExitCalled();
            }
        });
    }

    @After
    public void allowExit() {
        // Removing the manager restores normal exit for later tests in the same JVM.
        System.setSecurityManager(null);
    }

    private Dialog waitForUpdateDialog() {
        startAndAgree();
        // topDialog() can be null before any dialog has been shown, so it is checked for null
        // first.
        waitFor("update dialog", () -> topDialog() != null && topDialog().isShowing() && text(topDialog()).contains("版本更新"));
        return topDialog();
    }

    private String apkPath(String version) {
        // For version 2.0.0 this gives the external storage path, then /belsano/, then the package
        // name followed by _v2.0.0.apk.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + APK_DIR
                + RuntimeEnvironment.getApplication().getPackageName() + "_v" + version + ".apk";
    }

    @Test
    public void forcedUpdateOffersOnlyUpdateOpensTheViewerAndInitStops() {
        server.settings.put("version", "2.0.0");
        // A min_ver equal to the new version forces the update. With up_method 2, the download
        // opens in a viewer instead of downloading in the app.
        server.settings.put("min_ver", "2.0.0");
        server.settings.put("up_method", "2");
        Dialog update = waitForUpdateDialog();
        assertTrue(text(update).contains("立即更新"));
        assertFalse(text(update).contains("忽略更新"));

        tap(update, "btn_determine");
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(server.host + "/download/update-2.0.0.apk", viewer.getDataString());
        // Three seconds of idle time show that init stays stopped, not just delayed.
        idleFor(3000);
        assertFalse(log().contains("初始化成功"));
    }

    /** 1.10 is above 1.9 as versions (not as text), and a min_ver equal to the app's is no force. */
    @Test
    public void optionalUpdateComparesVersionPartsAndIgnoringGoesOnToInit() {
        // Sets the app's version to 1.9. Compared as text, 1.10 would sort below it and no dialog
        // would appear.
        PackageInfo app = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        app.versionName = "1.9";
        server.settings.put("version", "1.10");
        server.settings.put("min_ver", "1.9");
        Dialog update = waitForUpdateDialog();
        assertTrue(text(update).contains("发现新版本，请更新后继续游戏。|忽略更新|立即更新|"));

        tap(update, "btn_cancel");  // 忽略更新
        waitFor("init", () -> log().contains("初始化成功"));
    }

    @Test
    public void inAppDownloadShowsProgressAndAForeignSignerIsDeletedWithRetryOrExit() {
        server.settings.put("version", "2.0.0");
        // 3 × 1024 × 1024 bytes, which the HUD shows as 3.0M.
        server.settings.put("apk_size", String.valueOf(3 * 1024 * 1024));
        tap(waitForUpdateDialog(), "btn_determine");
        // The downloaded file's signer does not match the app's, so the download ends in this
        // error dialog.
        waitFor("download error", () -> text(topDialog()).contains("下载错误"));

        Dialog hud = progressHud();
        assertTrue(text(hud).contains("已下载: 100%"));
        assertTrue(text(hud).contains("安装包大小: 3.0M"));
        assertEquals(100, progressBar(hud.getWindow().getDecorView()).getProgress());
        assertFalse(hud.isShowing());
        // The file was deleted after the signer check failed.
        assertFalse(new File(apkPath("2.0.0")).exists());

        Dialog error = topDialog();
        assertTrue(text(error).contains("未知失败原因"));
        tap(error, "btn_determine");  // 重试下载
        // The retry must fetch the file a second time and show a new error dialog, not the old
        // one.
        waitFor("second download", () -> server.requests("/download/update-2.0.0.apk") == 2
                && topDialog() != error && text(topDialog()).contains("下载错误"));

        // 退出游戏 calls System.exit, which shows up here as ExitCalled and leaves the activity
        // finishing.
        assertThrows(ExitCalled.class, () -> tap(topDialog(), "btn_cancel"));  // 退出游戏
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDownloadSignedLikeTheAppOpensTheInstallerAndExits() {
        // The installed package and the archive registered at the download path get the same
        // signature, so the download counts as signed like the app.
        Signature sig = new Signature("3082016a30820113a003020102");
        PackageInfo installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        installed.signatures = new Signature[]{sig};
        PackageInfo archive = new PackageInfo();
        archive.packageName = installed.packageName;
        archive.signatures = new Signature[]{sig};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(apkPath("2.0.0"), archive);
        server.settings.put("version", "2.0.0");

        Dialog update = waitForUpdateDialog();
        assertThrows(ExitCalled.class, () -> {
            tap(update, "btn_determine");
            // The condition never holds, so the wait keeps running until the exit throws out of
            // it.
            waitFor("the download's end", () -> false);
        });

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apkPath("2.0.0"), install.getData().getPath());
        assertTrue(new File(apkPath("2.0.0")).exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadErrorsNameTheirReason() {
        server.settings.put("version", "2.0.0");
        Dialog update = waitForUpdateDialog();
        // With the server stopped, the download fails as a network error. A new server on the same
        // port and key then serves the retry.
        server.stop();
        tap(update, "btn_determine");
        waitFor("unreachable", () -> text(topDialog()).contains("下载错误"));
        assertTrue(text(topDialog()).contains("网络错误，请检查你的网络连接"));

        server = StandInServer.start(PORT, GAME_KEY);
        // With apk_size set to 0, the download is reported as a server error.
        server.settings.put("apk_size", "0");
        Dialog first = topDialog();
        tap(first, "btn_determine");  // 重试下载
        waitFor("server error", () -> topDialog() != first && text(topDialog()).contains("下载错误"));
        assertTrue(text(topDialog()).contains("服务器错误，请联系客服"));
    }

    /**
     * The HUD has closed by now, so it is found among all shown dialogs by its title text rather
     * than taken as the top dialog.
     */
    private static Dialog progressHud() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (text(d).contains("下载新版本中")) return d;
        }
        throw new AssertionError("no progress HUD was shown");
    }

    /**
     * Depth-first search of the view tree that returns the first ProgressBar found, or null if
     * there is none.
     */
    private static ProgressBar progressBar(View v) {
        if (v instanceof ProgressBar) return (ProgressBar) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ProgressBar p = progressBar(((ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        }
        return null;
    }
}
