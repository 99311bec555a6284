/*
 * Starts MainActivity and prints which of ten named plugins the bridge has registered. It asserts
 * nothing, so it passes whatever the count.
 */
package com.norbelio.mobile;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start under Robolectric: mvn -B -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = MainActivityTest.start();
        List<String> registered = new ArrayList<>();
        for (String name : new String[] {"KeepAlive", "Immersive", "DeviceUnlock", "PhoneClipboard", "ApkInstaller",
                "Speech", "FileOpener", "Transfer", "LanFiles", "AdminBrowser"}) {
            // getPlugin gives null for a name the bridge did not register.
            if (activity.getBridge().getPlugin(name) != null) registered.add(name);
        }
        System.out.println("MainActivity started; plugins registered (" + registered.size() + "): " + registered);
    }
}
