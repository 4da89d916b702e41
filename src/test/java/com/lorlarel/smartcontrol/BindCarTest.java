/*
 * Drives the search button of SmartActivity and checks how a bind, an unbind, a failed connection
 * and a cancelled search show on screen and in the shared car state. Each test opens a fresh
 * screen on top of the state reset in SmartTestBase.
 */
package com.lorlarel.smartcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.view.View;

import com.lorlarel.smartcontrol.car.StubCar;

import java.util.Arrays;

import org.junit.Test;

public class BindCarTest extends SmartTestBase {

    /**
     * The resource id the button's current drawable was made from, used to tell the bound icon
     * from the unbound one.
     */
    static int icon(SmartActivity smart) {
        return shadowOf(smart.blebtn.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void bindsFoundCarThenUnbinds() {
        StubCar car = new StubCar("SmartCar99");
        SmartActivity smart = openSmart(null);
        smart.blebtn.performClick();
        // The loading overlay stays visible while the search runs.
        assertEquals(View.VISIBLE, smart.loadview.getVisibility());
        car.accept();

        assertEquals("Device connected successfully", toast());
        assertEquals(R.mipmap.smart06, icon(smart));
        assertEquals(View.GONE, smart.loadview.getVisibility());
        // After binding, the screen sends the type's stop frame and then BIND, in that order.
        assertEquals(Arrays.asList("M0,0", "BIND"), StubCar.frames);

        BluetoothGatt gatt = car.gatt();
        // A second click on a bound screen unbinds it, clearing devId and closing the link.
        smart.blebtn.performClick();
        assertNull(BaseActivity.devInfo.getDevId());
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(R.mipmap.smart01, icon(smart));
    }

    @Test
    public void carNamed98MakesDeviceType98() {
        StubCar car = new StubCar("SmartCar98");
        SmartActivity smart = openSmart(null);
        smart.blebtn.performClick();
        car.accept();
        toast();
        assertEquals("98", BaseActivity.devInfo.getDevType());
        // The same sequence on a type-98 car uses the letter stop "S".
        assertEquals(Arrays.asList("S", "BIND"), StubCar.frames);
    }

    @Test
    public void failedConnectionShowsErrorAndBindsNothing() {
        StubCar car = new StubCar("SmartCar99");
        SmartActivity smart = openSmart(null);
        smart.blebtn.performClick();
        car.refuse();

        assertEquals("Device connection failed", toast());
        assertNull(BaseActivity.devInfo.getDevId());
        // Even a refused connection leaves its link closed and nothing bound.
        assertTrue(shadowOf(car.gatt()).isClosed());
        assertEquals(View.GONE, smart.loadview.getVisibility());
        assertEquals(R.mipmap.smart01, icon(smart));
    }

    @Test
    public void tappingOverlayCancelsSearch() {
        SmartActivity smart = openSmart(null);
        smart.blebtn.performClick();
        smart.loadview.performClick();
        assertEquals(View.GONE, smart.loadview.getVisibility());
        // No registered scan callbacks left means tapping the overlay stopped the scan.
        assertTrue(shadowOf(smart.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner())
                .getScanCallbacks().isEmpty());
    }
}
