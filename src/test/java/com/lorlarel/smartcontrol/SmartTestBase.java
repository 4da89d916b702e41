package com.lorlarel.smartcontrol;

import android.content.Intent;

import com.lorlarel.smartcontrol.model.DevInfo;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What the screen tests share: a fresh car state and the SmartActivity screen.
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
}
