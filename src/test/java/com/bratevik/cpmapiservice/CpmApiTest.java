/*
 * Binds a CpmApi client to an in-process CpmApiService and queries the measurements seeded by
 * CpmTestBase. It checks a typed range query, the latest values, daily step sums, and that a
 * stopped server leads to onError. Each request answers through the listener, which stores either
 * the bundle or the error message. await polls through Host until one of them is set, then clears
 * the result so the next query in the same test waits for its own answer.
 */
package com.bratevik.cpmapiservice;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.bratevik.carecontrol.R;
import com.bratevik.cpm.lib.MeasurementsDataHelper;
import com.bratevik.cpm.lib.model.StepsSum;
import com.bratevik.cpm.lib.json.CpmLibGsonFactory;
import com.bratevik.cpmapiservice.services.CpmApiService;
import com.bratevik.lib.cpm.api.CpmApi;
import com.bratevik.testing.Host;
import com.google.gson.reflect.TypeToken;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: measurement queries through CpmApi, bound to the app's own CpmApiService. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CpmApiTest extends CpmTestBase {
    /**
     * JUnit makes a new instance per test, so the client and both references start empty each
     * time.
     */
    private final CpmApi api = new CpmApi();
    private final AtomicReference<Bundle> result = new AtomicReference<>();
    private final AtomicReference<String> error = new AtomicReference<>();
    /**
     * The callbacks only record what arrived; all assertions happen on the test's side in await.
     */
    private final CpmApi.OnCpmRequestResult listener = new CpmApi.OnCpmRequestResult() {
        @Override
        public void onSuccess(Bundle bundle) {
            result.set(bundle);
        }

        @Override
        public void onError(Throwable t, String message) {
            error.set(message);
        }
    };

    @Before
    public void bind() {
        // The host's part: the system would bind the service the app declares
        String cpmPackage = Host.app().getString(R.string.cpm_package);
        // The component is built from the CPM package in resources plus the service class, which
        // is what api.bind is asked to reach.
        ComponentName component = new ComponentName(cpmPackage, CpmApiService.class.getName());
        CpmApiService service = Robolectric.buildService(CpmApiService.class, new Intent().setComponent(component)).create().get();
        // Robolectric returns this binder for any bindService call on the component, so the client
        // talks to the real service created above.
        shadowOf(Host.app()).setComponentNameAndServiceForBindService(component, service.onBind(new Intent()));
        api.bind(Host.app(), cpmPackage);
    }

    private Bundle await() {
        // The loop stops on either outcome; the next assertion then fails the test if it was an
        // error.
        Host.await(() -> result.get() != null || error.get() != null);
        assertNull(error.get());
        // getAndSet(null) clears the slot for the following request.
        return result.getAndSet(null);
    }

    private static long at(String time) {
        // The ISO string with "Z" becomes epoch milliseconds in UTC.
        return DateTime.parse(time).getMillis();
    }

    @Test
    public void queriesAnswerFromTheStoredMeasurements() {
        // The range covers the first seeded day and types 3 and 4. Pulse 72 is inside, pulse 90
        // two days later is outside, hence size 1. Weight (type 0) was not asked for, so it is
        // null.
        api.getPatientMeasurements(TOKEN, PATIENT, new int[]{3, 4}, null,
                at("2024-05-01T00:00:00Z"), at("2024-05-02T00:00:00Z"), listener);
        MeasurementsDataHelper range = new MeasurementsDataHelper(await());
        assertEquals(72, range.getPulse().getData().get(0).getPulse());
        assertEquals(1, range.getPulse().getData().size());
        assertEquals(120, range.getBloodPressure().getData().get(0).getSystolic());
        assertNull(range.getWeight());

        api.getLastPatientMeasurements(TOKEN, PATIENT, listener);
        MeasurementsDataHelper last = new MeasurementsDataHelper(await());
        // The newest pulse is 90, not the earlier 72.
        assertEquals(90, last.getPulse().getData().get(0).getPulse());
        assertEquals(70.5f, last.getWeight().getData().get(0).getWeight(), 0.001);

        // "day" buckets the two-day range into 1200 and 800 steps; the recent 300 falls outside
        // it.
        api.getStepsHistory(TOKEN, PATIENT, "day",
                at("2024-05-01T00:00:00Z"), at("2024-05-03T00:00:00Z"), listener);
        List<StepsSum> days = CpmLibGsonFactory.createGsonForMeasurements().fromJson(
                await().getString("steps_history"), new TypeToken<List<StepsSum>>() {}.getType());
        assertEquals(2, days.size());
        assertEquals(1200, days.get(0).sum);
        assertEquals(800, days.get(1).sum);
        assertNotNull(days.get(1).lastMeasurement);
    }

    @Test
    public void serverFailureReachesOnError() {
        // The base class started server; once it is stopped the service's request fails.
        server.stop();
        api.getLastPatientMeasurements(TOKEN, PATIENT, listener);
        Host.await(() -> error.get() != null);
        // An error must not also deliver a bundle.
        assertNull(result.get());
    }
}
