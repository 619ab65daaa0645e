package com.bratevik.libcommon.ui.widget;

import android.widget.TextView;

import com.bratevik.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CopyrightWidgetsTest {

    @Test
    public void widgetsShowTheirTextsAndTheVersion() {
        // Null attributes build the view as code would, with no XML layout behind it.
        CopyrightView copyright = new CopyrightView(Host.app(), null);
        assertEquals(2, copyright.getChildCount());
        assertEquals(Host.app().getString(com.bratevik.libcommon.R.string.sna_nda),
                ((TextView) copyright.getChildAt(0)).getText().toString());

        CopyrightsView copyrights = new CopyrightsView(Host.app());
        assertEquals(Host.app().getString(com.bratevik.libcommon.R.string.sna_nda),
                ((TextView) copyrights.getChildAt(0)).getText().toString());
        assertEquals("Version 4.20160713.205ec3", ((TextView) copyrights.getChildAt(1)).getText().toString());
    }
}
