/*
 * Hosts the Capacitor bridge, registering the app's plugins before the bridge is created, and
 * sends the system's preferred languages into the web view as a DOM event whenever the activity
 * resumes or its configuration changes.
 */
package com.norbelio.mobile;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.View;

import com.getcapacitor.BridgeActivity;

import app.dispatch.RunnableDispatcher;

import org.json.JSONArray;

public class MainActivity extends BridgeActivity {
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, which builds the bridge that loads them.
    registerPlugin(ApkInstallerPlugin.class);
    registerPlugin(SpeechPlugin.class);
    registerPlugin(FileOpenerPlugin.class);
    registerPlugin(TransferPlugin.class);
    registerPlugin(LanFilesPlugin.class);
    registerPlugin(AdminBrowserPlugin.class);
    registerPlugin(KeepAlivePlugin.class);
    registerPlugin(ImmersivePlugin.class);
    registerPlugin(PhoneClipboardPlugin.class);
    registerPlugin(DeviceUnlockPlugin.class);
    super.onCreate(savedInstanceState);
  }

  // Tells the web layer the system's preferred languages; sent on resume and
  // whenever the configuration changes.
  public final void dispatchSystemLanguages() {
    // The bridge or its web view may not exist yet, and then nothing is sent.
    if (bridge == null) return;
    View view = bridge.getWebView();
    if (view == null) return;
    JSONArray langs = new JSONArray();
    LocaleList list = LocaleList.getDefault();
    // Tags keep the system's order of preference, for example ["en-US","de-DE"].
    for (int i = 0; i < list.size(); i++) langs.put(list.get(i).toLanguageTag());
    // The array's JSON text is placed into the script as the event detail, and posting queues the
    // script on the view's UI thread.
    view.post(new RunnableDispatcher(view, 21, "window.dispatchEvent(new CustomEvent('norbelio:system-languages',{detail:" + langs + "}))"));
  }

  @Override
  public final void onResume() {
    super.onResume();
    dispatchSystemLanguages();
  }

  @Override
  public final void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    dispatchSystemLanguages();
  }
}
