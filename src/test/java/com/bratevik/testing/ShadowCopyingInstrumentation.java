package com.bratevik.testing;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The host's part: the system takes a copy of each intent handed to startService, so an app that
 * reuses one Intent (QueueSender.startIfNeeded, one per queue sender) starts each service. Robolectric
 * records the object itself, so here it records a copy.
 */
@Implements(Instrumentation.class)
public class ShadowCopyingInstrumentation extends ShadowInstrumentation {
    @Override
    protected ComponentName startService(Intent intent) {
        return super.startService(new Intent(intent));
    }
}
