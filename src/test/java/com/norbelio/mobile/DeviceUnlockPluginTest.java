package com.norbelio.mobile;

import static com.norbelio.mobile.WebLayer.data;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricPrompt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeviceUnlockPluginTest {

    private static String confirm(WebLayer web, Runnable outcome) {
        String id = web.send("DeviceUnlock", "confirm", data("title", "Unlock"));
        while (ShadowBiometricPrompt.getCurrentPrompt() == null) ShadowLooper.idleMainLooper();
        outcome.run();
        return web.await(id, 1).get(0).getString("result");
    }

    @Test
    public void confirmAnswersNoLockOkAndCancelled() throws Exception {
        MainActivity activity = MainActivityTest.start();
        WebLayer web = new WebLayer(activity);
        assertEquals("no-lock", web.call("DeviceUnlock", "confirm", data()).getString("result"));

        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        assertEquals("ok", confirm(web, ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully));
        assertEquals("cancelled", confirm(web, () -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")));
    }
}
