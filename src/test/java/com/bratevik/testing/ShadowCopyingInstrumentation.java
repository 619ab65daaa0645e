package com.bratevik.testing;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The host's part: the system takes a copy of each intent handed to startService, so an app that
 * reuses one Intent (QueueSender.startIfNeeded, one per queue sender) starts each service. Robolectric
 * records the object itself, so here it records a copy. Robolectric lists binds among the started
 * services too, so the copies are remembered: those alone were started.
 */
@Implements(Instrumentation.class)
public class ShadowCopyingInstrumentation extends ShadowInstrumentation {
    private final Set<Intent> started = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    @Override
    protected ComponentName startService(Intent intent) {
        Intent copy = new Intent(intent);
        started.add(copy);
        return super.startService(copy);
    }

    /** Whether Robolectric's started-service intent came from startService, not from bindService. */
    static boolean wasStarted(Intent intent) {
        return Shadow.<ShadowCopyingInstrumentation>extract(getInstrumentation()).started.contains(intent);
    }
}
