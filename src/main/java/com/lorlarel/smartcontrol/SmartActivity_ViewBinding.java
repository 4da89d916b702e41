/*
 * Fills each @BindView field of SmartActivity with the view that has its id when constructed, and
 * sets them all back to null in unbind.
 */
package com.lorlarel.smartcontrol;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SmartActivity_ViewBinding implements Unbinder {
    private SmartActivity target;

    /**
     * Uses the window's decor view as the root, so the layout must already be set; onCreate calls
     * setContentView before ButterKnife.bind.
     */
    public SmartActivity_ViewBinding(SmartActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public SmartActivity_ViewBinding(SmartActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType throws an exception that names the quoted field when the id is
        // absent or the view has another type.
        target.webView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'webView'", WebView.class);
        target.backbtn = Utils.findRequiredViewAsType(source, R.id.backbtn, "field 'backbtn'", ImageView.class);
        target.saveView = Utils.findRequiredViewAsType(source, R.id.saveView, "field 'saveView'", LinearLayout.class);
        target.nameedit = Utils.findRequiredViewAsType(source, R.id.nameedit, "field 'nameedit'", EditText.class);
        target.savebtn = Utils.findRequiredViewAsType(source, R.id.savebtn, "field 'savebtn'", TextView.class);
        target.cancelbtn = Utils.findRequiredViewAsType(source, R.id.cancelbtn, "field 'cancelbtn'", TextView.class);
        target.showsavebtn = Utils.findRequiredViewAsType(source, R.id.showsavebtn, "field 'showsavebtn'", ImageView.class);
        target.blebtn = Utils.findRequiredViewAsType(source, R.id.blebtn, "field 'blebtn'", ImageView.class);
        target.startbtn = Utils.findRequiredViewAsType(source, R.id.startbtn, "field 'startbtn'", ImageView.class);
        target.loadview = Utils.findRequiredViewAsType(source, R.id.loadview, "field 'loadview'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        SmartActivity target = this.target;
        // A second unbind throws, because the first one cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Dropping the activity and its views lets them be released while this binding object is
        // still held.
        this.target = null;

        target.webView = null;
        target.backbtn = null;
        target.saveView = null;
        target.nameedit = null;
        target.savebtn = null;
        target.cancelbtn = null;
        target.showsavebtn = null;
        target.blebtn = null;
        target.startbtn = null;
        target.loadview = null;
    }
}
