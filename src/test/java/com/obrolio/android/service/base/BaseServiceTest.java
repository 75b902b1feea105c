/*
 * Drives BaseService through a subclass that counts its start and stop hooks. start2 and stop must
 * each run their hook only on a real change of state, and data must reach every listener in the
 * order added. A code containing a space must be refused, and a context that is a FeedbackListener
 * must be told of the new service.
 */
package com.obrolio.android.service.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseServiceTest {

    /**
     * Counts the hook calls so the tests can tell a repeated start or stop from a real one.
     */
    private static class CountingService extends BaseService {
        int starts;
        int stops;

        CountingService(android.content.Context context, String code) {
            super(context, code);
        }

        @Override
        public void onStart() {
            starts++;
        }

        @Override
        public void onStop() {
            stops++;
        }
    }

    /**
     * Public and static so that Robolectric can create it; it keeps the service that calls it
     * back.
     */
    public static class FeedbackActivity extends Activity implements FeedbackListener {
        ServiceControl service;

        @Override
        public void onFeedback(ServiceControl service) {
            this.service = service;
        }
    }

    @Test
    public void startsAndStopsOnceAndHandsDataToListenersInOrder() {
        CountingService service = new CountingService(null, "reader");
        List<Object> received = new ArrayList<>();
        service.addDataListener(payload -> received.add("a:" + payload.getValue()));
        service.addDataListener(payload -> received.add("b:" + payload.getValue()));

        service.start2();
        // The second start must not run onStart again, as the asserts below require.
        service.start2();
        assertTrue(service.isRunning());
        service.dispatchData(new Payload("tag"));
        service.stop();
        service.stop();

        assertFalse(service.isRunning());
        assertEquals(1, service.starts);
        assertEquals(1, service.stops);
        assertEquals(List.of("a:tag", "b:tag"), received);
    }

    @Test
    public void rejectsACodeWithSpacesAndWiresAFeedbackActivity() {
        try {
            new CountingService(null, "nfc reader");
            fail();
        } catch (Error expected) {
            assertTrue(expected.getMessage().contains("nfc reader"));
        }

        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Built with the activity as its context, the service reports itself to it from within the
        // constructor.
        CountingService service = new CountingService(activity, "reader");
        assertSame(service, activity.service);
    }
}
