package com.lorlarel.smartcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lorlarel.smartcontrol.model.DevInfo;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * What the screen tests share: a fresh car state, the SmartActivity screen, the page's side of
 * the Toaster bridge and toasts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SmartTestBase {

    @Before
    public void freshCar() {
        BaseActivity.devInfo = new DevInfo();
        BaseActivity.gatt = null;
        BaseActivity.serial = null;
    }

    static SmartActivity openSmart(Intent intent) {
        return Robolectric.buildActivity(SmartActivity.class, intent).setup().get();
    }

    /** Plays the page: calls the Toaster method as the page's script does. */
    static void page(SmartActivity smart, String method, String xml) throws Exception {
        Object toaster = shadowOf(smart.webView).getJavascriptInterface("Toaster");
        Method m = toaster.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(toaster, xml);
    }

    static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }
}
