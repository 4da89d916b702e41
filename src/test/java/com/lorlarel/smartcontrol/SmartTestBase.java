/*
 * Shared setup for the SmartActivity tests. It resets the static car state before each test and
 * opens SmartActivity screens. It also calls the page bridge by reflection, reads the latest toast
 * after running the main looper, binds a screen to a car, and polls for frames sent from other
 * threads.
 */
package com.lorlarel.smartcontrol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lorlarel.smartcontrol.car.StubCar;
import com.lorlarel.smartcontrol.model.DevInfo;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * What the screen tests share: a fresh car state, the SmartActivity screen, the page's side of
 * the Toaster bridge, toasts, and a SmartActivity bound to the stand-in car.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SmartTestBase {

    @Before
    public void freshCar() {
        // BaseActivity's car fields are static and outlive a test in the same JVM, so each test
        // starts unbound with type "99".
        BaseActivity.devInfo = new DevInfo();
        BaseActivity.gatt = null;
        BaseActivity.serial = null;
    }

    static SmartActivity openSmart(Intent intent) {
        return Robolectric.buildActivity(SmartActivity.class, intent).setup().get();
    }

    /** Plays the page: calls the Toaster method as the page's script does. */
    static void page(SmartActivity smart, String method, String xml) throws Exception {
        // The object registered on the WebView as "Toaster", the name the page script uses.
        Object toaster = shadowOf(smart.webView).getJavascriptInterface("Toaster");
        Method m = toaster.getClass().getMethod(method, String.class);
        // Allows the call even when the interface class itself is not public.
        m.setAccessible(true);
        m.invoke(toaster, xml);
    }

    static String toast() {
        // Toasts are posted to the main looper, so it is run first to show them.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    static ActivityController<SmartActivity> boundTo(StubCar car) {
        // setup takes the screen through create, start and resume, so its receiver is registered
        // before the click.
        ActivityController<SmartActivity> controller = Robolectric.buildActivity(SmartActivity.class).setup();
        controller.get().blebtn.performClick();
        car.accept();
        shadowOf(Looper.getMainLooper()).idle();
        // Drops the stop and BIND frames from binding so tests see only program frames.
        StubCar.frames.clear();
        return controller;
    }

    static void awaitFrames(int count) throws InterruptedException {
        // Waits up to 500 × 10 ms, 5 seconds; the message lists the frames received on failure.
        for (int i = 0; i < 500 && StubCar.frames.size() < count; i++) {
            Thread.sleep(10);
        }
        assertTrue("frames so far: " + StubCar.frames, StubCar.frames.size() >= count);
    }
}
