/*
 * Saves one program for each device type, opens the list screen and checks that only the default
 * type's program is shown after the "new program" cell. It then checks that cell 0 opens
 * SmartActivity without a program, what that new screen starts with, and that back finishes the
 * list.
 */
package com.lorlarel.smartcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.lorlarel.smartcontrol.model.SmartInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SmartListActivityTest extends SmartTestBase {

    static SmartInfo program(String sid, String name) {
        SmartInfo smartInfo = new SmartInfo();
        smartInfo.setSid(sid);
        smartInfo.setSmartName(name);
        // Any fixed msg serves, since the grid shows only names.
        smartInfo.setMsg("PHhtbC8+");
        return smartInfo;
    }

    @Test
    public void gridShowsNewCellThenProgramsOfTheDeviceTypeAndOpensSmartActivity() {
        Tools.saveSmart(RuntimeEnvironment.getApplication(), program("a", "Square"), "99");
        // Saved under type 98, so it must not appear while the device type is the default "99".
        Tools.saveSmart(RuntimeEnvironment.getApplication(), program("b", "Other car"), "98");
        SmartListActivity list = Robolectric.buildActivity(SmartListActivity.class).setup().get();
        // Two cells: the new-program cell plus "Square".
        assertEquals(2, list.gridView.getAdapter().getCount());
        assertEquals("+ New program", list.gridView.getAdapter().getItem(0));
        assertEquals("Square", list.gridView.getAdapter().getItem(1));

        list.gridView.performItemClick(null, 0, 0);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(SmartActivity.class.getName(), next.getComponent().getClassName());
        // Cell 0 carries no program extra.
        assertFalse(next.hasExtra("smartInfo"));
        SmartActivity smart = openSmart(next);
        // The new screen loads the bundled page, shows the unbound icon and hides both the save
        // view and the loading overlay.
        assertEquals("file:///android_asset/html/index.html", shadowOf(smart.webView).getLastLoadedUrl());
        assertEquals(R.mipmap.smart01, shadowOf(smart.blebtn.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, smart.saveView.getVisibility());
        assertEquals(View.GONE, smart.loadview.getVisibility());

        // Back finishes the list screen.
        list.backbtn.performClick();
        assertTrue(list.isFinishing());
    }
}
