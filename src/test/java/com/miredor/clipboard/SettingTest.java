/*
 * Robolectric tests of Setting's trial. checkTry keeps the trial start in the
 * CLIPBOARD_GLOBAL_SETTING preferences under START_TRY_AT and in the Firestore devices collection,
 * and isOnTry gives 1 while the trial runs and 2 once it has ended. A start already stored
 * remotely for the device replaces the local one.
 */
package com.miredor.clipboard;

import static com.miredor.clipboard.Fixtures.DAY;
import static com.miredor.clipboard.Fixtures.app;
import static com.miredor.clipboard.Fixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    private final CollectionReference devices = FirebaseFirestore.getInstance().collection("devices");
    private String device;

    @Before
    public void setUp() {
        device = Fixtures.newDevice();
    }

    /**
     * The start in milliseconds, or 0 when none was stored.
     */
    private long localStart() {
        return app().getSharedPreferences("CLIPBOARD_GLOBAL_SETTING", 0).getLong("START_TRY_AT", 0);
    }

    @Test
    public void firstStartStoresTheDeviceStartRemotely() {
        Setting.checkTry(app());
        idle();
        assertEquals(1, Setting.isOnTry(app()));
        List<DocumentSnapshot> found = devices.whereEqualTo("device_id", device).get().getResult().getDocuments();
        assertTrue(found.size() > 0);
        assertEquals(localStart(), found.get(0).getTimestamp("start_try_at").toDate().getTime());
    }

    @Test
    public void trialEndsAfterMoreThanFourteenWholeDays() {
        // Bounds traced: a start fifteen days back gives 2, fifteen days less one hour (14 days 23
        // hours) still gives 1.
        Fixtures.trialStartedAgo(15 * DAY);
        assertEquals(2, Setting.isOnTry(app()));
        Fixtures.trialStartedAgo(15 * DAY - 60 * 60 * 1000);
        assertEquals(1, Setting.isOnTry(app()));
    }

    @Test
    public void aStoredDeviceStartWinsOverTheLocalOne() {
        Map<String, Object> record = new HashMap<>();
        record.put("device_id", device);
        // Remote start twenty days back against a local one of one day: only adopting the remote
        // value can give 2 below.
        record.put("start_try_at", new Date(System.currentTimeMillis() - 20 * DAY));
        devices.add(record);
        Fixtures.trialStartedAgo(DAY);

        Setting.checkTry(app());
        idle();
        assertEquals(2, Setting.isOnTry(app()));
    }
}
