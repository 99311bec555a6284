/*
 * Plays the web page's side of the Capacitor bridge for tests. send builds a PluginCall under a
 * fresh callback id and hands it to the bridge; the bridge replies through sendResponseMessage,
 * which stores each reply under that id. await idles the main looper until enough replies have
 * come in, so call is send plus await for one reply. listen sends addListener the same way, so
 * every event for that listener lands under its id.
 */
package com.norbelio.mobile;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.robolectric.shadows.ShadowLooper;

/** Calls plugins through the bridge as the web layer does, and keeps their answers and events. */
final class WebLayer extends MessageHandler {

    final MainActivity activity;
    /**
     * Replies per callback id, oldest first; the concurrent collections let replies added off the
     * test thread be seen by await.
     */
    private final Map<String, List<JSObject>> answers = new ConcurrentHashMap<>();
    private int next;

    WebLayer(MainActivity activity) {
        super(activity.getBridge(), activity.getBridge().getWebView(), null);
        this.activity = activity;
    }

    @Override
    public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
        try {
            // A reject stores the error, a resolve stores the success, and with neither an empty
            // result is stored; success is false exactly when an error was given.
            JSObject answer = new JSObject((error != null ? error : success != null ? success : new PluginResult()).toString());
            answer.put("success", error == null);
            answers.computeIfAbsent(call.getCallbackId(), k -> new CopyOnWriteArrayList<>()).add(answer);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Sends the call and waits for its answer: its data, with "success" false and "code" on a reject. */
    JSObject call(String plugin, String method, JSObject data) {
        String id = send(plugin, method, data);
        return await(id, 1).get(0);
    }

    String send(String plugin, String method, JSObject data) {
        // Ids run cb1, cb2 and so on, so they are unique within one WebLayer.
        String id = "cb" + (++next);
        activity.getBridge().callPluginMethod(plugin, method, new PluginCall(this, plugin, id, method, data));
        return id;
    }

    /** Registers an event listener; its events arrive under the returned id. */
    String listen(String plugin, String event) {
        JSObject data = new JSObject();
        data.put("eventName", event);
        return send(plugin, "addListener", data);
    }

    /**
     * Fails with an AssertionError naming the id if fewer than count replies arrive within 15
     * seconds.
     */
    List<JSObject> await(String id, int count) {
        long end = System.currentTimeMillis() + 15000;
        while (answers.getOrDefault(id, List.of()).size() < count) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no answer for " + id);
            // Idling runs work posted to the main looper, such as bridge replies; the short sleep
            // gives background threads time to finish.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Returns every reply received so far, which can be more than count.
        return answers.get(id);
    }

    static JSObject data(Object... pairs) {
        JSObject data = new JSObject();
        // Arguments alternate key then value, and each key must be a String; an odd count fails
        // with ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) data.put((String) pairs[i], pairs[i + 1]);
        return data;
    }
}
