/*
 * Test helper for the screen tests. It posts registration and login straight to the backend's HTTP
 * endpoints and writes the session into the "admin" preferences the screens read. It also polls
 * Robolectric's main looper, toasts and started intents until the app's background work shows a
 * result. The await helpers return null on timeout, so callers assert non-null.
 */
package com.velnenix.gxq.eid.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velnenix.gxq.Config;
import com.velnenix.gxq.eid.common.HttpRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import example.backend.BackendServer;

/** Test helper: accounts on the backend stand-in, the login state in prefs, and waiting on the app's threads. */
public final class Accounts {

    public static BackendServer backend() {
        try {
            // The IOException becomes an AssertionError, so callers need no throws clause for it.
            return BackendServer.start();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Registers phone + password (and name + ID number when given) as PhoneRegisterActivity does. */
    public static void register(String phone, String name, String idNum, String password) {
        Map<String, String> sms = new HashMap<>();
        sms.put("phone", phone);
        BackendServer backend = backend();
        // The SMS request comes first, so that lastCode below has a code for this phone.
        HttpRequest.sendPost(Config.REQ_URL + "app/sendSms", sms);
        JSONObject reg = new JSONObject();
        reg.put("phone", phone);
        reg.put("code", backend.lastCode(phone));
        reg.put("password", password);
        reg.put("name", name);
        reg.put("idNum", idNum);
        String reply = HttpRequest.sendPost(Config.REQ_URL + "app/register", reg.toJSONString()).more;
        // The reply text is the assertion message, so a failed registration shows the server's
        // answer; success is code 0.
        assertEquals(reply, 0, JSON.parseObject(reply).getIntValue("code"));
    }

    /** Logs in on the backend and keeps the session in prefs "admin" as LoginFragment does; returns the server's data. */
    public static JSONObject logIn(String base, String password) {
        Map<String, String> login = new HashMap<>();
        login.put("base", base);
        login.put("password", password);
        // data is the reply's data object; the fields are copied with commit, which writes
        // synchronously, so a screen built right after sees the session.
        JSONObject data = JSON.parseObject(HttpRequest.sendPost(Config.REQ_URL + "app/login", login).more).getJSONObject("data");
        RuntimeEnvironment.getApplication().getSharedPreferences("admin", Context.MODE_PRIVATE).edit()
                .putString("token", data.getString("token")).putString("userId", data.getString("userId"))
                .putString("name", data.getString("name")).putString("idNum", data.getString("idNum"))
                .putString("cplc", data.getString("cplc")).commit();
        return data;
    }

    public static <T> T await(Supplier<T> what) throws InterruptedException {
        // At most 100 tries with a 50 ms sleep each, about 5 s plus looper work; each try first
        // runs pending main-looper tasks so posted callbacks and toasts land before the check.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = what.get();
            if (t != null) {
                return t;
            }
            Thread.sleep(50);
        }
        // A timeout gives null, not an exception.
        return null;
    }

    public static String awaitToast(Supplier<Boolean> match) throws InterruptedException {
        // match is evaluated only once some toast exists, so matchers may call
        // getTextOfLatestToast() without a null check; the result is that latest toast's text.
        return await(() -> ShadowToast.getTextOfLatestToast() != null && match.get() ? ShadowToast.getTextOfLatestToast() : null);
    }

    /** The next screen the activity started, or null. */
    public static Intent awaitStarted(Activity from) throws InterruptedException {
        // getNextStartedActivity takes the intent off the activity's queue, so a second wait finds
        // the next screen, not the same one.
        return await(() -> shadowOf(from).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    public static <A extends Activity> A open(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component name by reflection and is built with the
        // intent and run through setup; the caller's variable type fixes A, and a mismatch fails
        // with ClassCastException at the caller.
        return (A) Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent)
                .setup().get();
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Only static helpers, so no instances.
     */
    private Accounts() {
    }
}
