/*
 * Round-trips a session through serialize and deserialize, then checks that a string deserialize
 * rejects leaves the fields set before.
 */
package com.talrovik.android.widget;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class ClockSessionTest {

    @Test
    public void restoresASerializedSessionAndIgnoresAMalformedOne() {
        ClockSession session = new ClockSession();
        session.setUsername("ann");
        session.setPassword("pw");
        session.setTimestamp(new Date(1000));
        session.setToken("t");

        ClockSession restored = new ClockSession();
        restored.deserialize(session.serialize());
        assertEquals("ann", restored.getUsername());
        assertEquals("pw", restored.getPassword());
        // The timestamp survives as its milliseconds.
        assertEquals(1000, restored.getTimestamp().getTime());
        assertEquals("t", restored.getToken());

        // This string, whose last field is empty, counts as malformed, so none of its fields are
        // taken over.
        restored.deserialize("bob;pw;2000;");
        assertEquals("ann", restored.getUsername());
    }
}
