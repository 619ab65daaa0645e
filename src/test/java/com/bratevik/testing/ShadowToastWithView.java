package com.bratevik.testing;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part: a device's default toast has a view, a layout whose first child is the text
 * (the plug-ins enlarge it); Robolectric's toast has none, so here it gets that view.
 */
@Implements(Toast.class)
public class ShadowToastWithView extends ShadowToast {
    @Implementation
    @Override
    protected View getView() {
        if (super.getView() == null) {
            LinearLayout layout = new LinearLayout(RuntimeEnvironment.getApplication());
            layout.addView(new TextView(RuntimeEnvironment.getApplication()));
            setView(layout);
        }
        return super.getView();
    }
}
