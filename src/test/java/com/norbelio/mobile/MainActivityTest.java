package com.norbelio.mobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.os.LocaleList;
import android.webkit.WebView;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity start() {
        return launch().get();
    }

    static ActivityController<MainActivity> launch() {
        // FileProvider keeps each authority's roots in a static map, while every test has its own cache folder.
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.webview";
        info.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(info);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void startRegistersPluginsAndSendsLanguages() {
        LocaleList.setDefault(new LocaleList(Locale.forLanguageTag("de-DE"), Locale.forLanguageTag("en-US")));
        MainActivity activity = start();
        for (String name : new String[] {"KeepAlive", "Immersive", "DeviceUnlock", "PhoneClipboard", "ApkInstaller",
                "Speech", "FileOpener", "Transfer", "LanFiles", "AdminBrowser"}) {
            assertNotNull(name, activity.getBridge().getPlugin(name));
        }
        ShadowLooper.idleMainLooper();
        WebView webView = activity.getBridge().getWebView();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("norbelio:system-languages") && script.contains("[\"de-DE\",\"en-US\"]"));
    }
}
