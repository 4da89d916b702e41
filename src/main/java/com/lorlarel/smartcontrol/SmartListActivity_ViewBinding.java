/*
 * Fills SmartListActivity's gridView and backbtn fields from the layout by id, and clears them in
 * unbind.
 */
package com.lorlarel.smartcontrol;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SmartListActivity_ViewBinding implements Unbinder {
    private SmartListActivity target;

    public SmartListActivity_ViewBinding(SmartListActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public SmartListActivity_ViewBinding(SmartListActivity target, View source) {
        this.target = target;

        target.gridView = Utils.findRequiredViewAsType(source, R.id.gridView, "field 'gridView'", GridView.class);
        target.backbtn = Utils.findRequiredViewAsType(source, R.id.backbtn, "field 'backbtn'", ImageView.class);
    }

    @Override
    public void unbind() {
        SmartListActivity target = this.target;
        // A second unbind throws, because the first one cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.gridView = null;
        target.backbtn = null;
    }
}
