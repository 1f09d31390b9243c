package com.belsano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.qq.gdt.action.GDTAction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;

/**
 * The settings' second source: an app that ships no META-INF/belsano.properties (nor .ini) takes its
 * settings from the manifest's meta-data, NB_SDK_* keys written by name into ConstSDK.
 */
@RunWith(RobolectricTestRunner.class)
public class ManifestParamsTest {

    /** The SDK's app, loaded by a class loader that finds no META-INF/belsano.* file. */
    public static class NoSettingsFileApp extends BELSANOApplication {
        @Override
        public Context getApplicationContext() {
            return this;
        }
    }

    private static Application noSettingsFileApp() throws Exception {
        final ClassLoader parent = ManifestParamsTest.class.getClassLoader();
        final String name = NoSettingsFileApp.class.getName();
        ClassLoader loader = new ClassLoader(parent) {
            @Override
            public URL getResource(String resource) {
                return resource.startsWith("META-INF/belsano.") ? null : super.getResource(resource);
            }

            @Override
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                if (!className.equals(name)) return super.loadClass(className, resolve);
                synchronized (getClassLoadingLock(className)) {
                    Class<?> c = findLoadedClass(className);
                    if (c != null) return c;
                    try (InputStream in = parent.getResourceAsStream(className.replace('.', '/') + ".class")) {
                        byte[] b = in.readAllBytes();
                        return defineClass(className, b, 0, b.length);
                    } catch (java.io.IOException e) {
                        throw new ClassNotFoundException(className, e);
                    }
                }
            }
        };
        return (Application) loader.loadClass(name).getConstructor().newInstance();
    }

    @After
    public void startTheDemoAppAgain() {
        // Its start reads belsano.properties again, which restores every value set here.
        RuntimeEnvironment.getApplication().onCreate();
    }

    @Test
    public void nbSdkMetaDataIsWrittenIntoConstSdkByName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        meta.putInt("NB_SDK_GDT_ID", 1110001);          // a number into a String field
        meta.putString("NB_SDK_GDT_KEY", " gdt-key ");
        meta.putBoolean("NB_SDK_IS_SPLASH_SCREEN", true);
        meta.putInt("NB_SDK_TEST_AMOUNT_CP", 1);
        meta.putString("NB_SDK_NO_SUCH_SETTING", "x");   // logged, the others still apply
        meta.putBoolean("NB_IS_DEBUG_MODEL", false);
        meta.putInt("NB_GAME_ID", 2002);
        meta.putString("NB_GAME_KEY", "manifest-key");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = meta;
        GDTAction.CALLS.clear();
        // A new process, in which no settings file has been read yet.
        Field fileRead = BELSANOApplicationMethods.class.getDeclaredField("isUseInfParams");
        fileRead.setAccessible(true);
        fileRead.set(null, false);

        // The platform's start of the app: attach its base context, then onCreate.
        Application noFile = noSettingsFileApp();
        Method attach = Application.class.getDeclaredMethod("attach", Context.class);
        attach.setAccessible(true);
        attach.invoke(noFile, app.getBaseContext());
        noFile.onCreate();

        assertEquals("1110001", ConstSDK.GDT_ID);
        assertEquals("gdt-key", ConstSDK.GDT_KEY);
        assertTrue(ConstSDK.IS_SPLASH_SCREEN);
        assertEquals(1, ConstSDK.TEST_AMOUNT_CP);
        assertEquals("2002", ConstNB.GAME_ID);
        assertEquals("manifest-key", ConstNB.GAME_KEY);
        assertTrue(GDTAction.CALLS.contains("init 1110001,gdt-key"));
    }
}
