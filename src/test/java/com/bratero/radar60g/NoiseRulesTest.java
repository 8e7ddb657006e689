/*
 * Feeds text to one shared Codec, through doTargetDecode for target lines and doConfigDecode for
 * noise replies. It collects the noise events that Codec posts on the default EventBus. The test
 * object subscribes in setUp and unregisters in tearDown, which also resets PROTOCOL_VER, so one
 * test's events don't reach another. setCheckNoise(true) starts a capture, which posts one event
 * when it ends, finished or failed. checkNoiseEnoughData then reports whether that capture got all
 * its values.
 */
package com.bratero.radar60g;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bratero.radar60g.data.BackPointBean;
import com.bratero.radar60g.data.Codec;
import com.bratero.radar60g.data.DataModel;
import com.bratero.radar60g.data.Target;
import com.bratero.radar60g.events.NoiseReceivedEvent;
import com.bratero.radar60g.events.NoiseReceivedEventVer1;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules beneath the scan and noise jobs: Codec's target lines and its noise capture for both
 * protocols, fed as the radar's replies come.
 */
@RunWith(RobolectricTestRunner.class)
public class NoiseRulesTest {
    /**
     * Events in arrival order, so index k is the k-th capture that ended in the current test.
     */
    private final List<Object> events = new ArrayList<>();
    private final Codec codec = new Codec();

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        Constants.PROTOCOL_VER = 0;
    }

    @Subscribe
    public void onNoise(NoiseReceivedEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onNoiseVer1(NoiseReceivedEventVer1 event) {
        events.add(event);
    }

    @Test
    public void targetLineNeedsThreeFieldsATargetAndRefusesBadNumbers() {
        // Two x, y, amp triples: x is -1.50 in the first, and y is 3.25 with amp 25 in the second.
        List<Target> t = codec.doTargetDecode("TarNum=2,x=-1.50,y=1.00,amp=40,x=0.50,y=3.25,amp=25,end\r\n".getBytes());
        assertEquals(2, t.size());
        assertEquals(-1.5, t.get(0).x, 1e-6);
        assertEquals(3.25, t.get(1).y, 1e-6);
        assertEquals(25, t.get(1).amp);
        assertTrue(codec.doTargetDecode("TarNum=0,end\r\n".getBytes()).isEmpty());
        // A count of 0 gives no targets. A count of 2 with only one triple gives an empty list,
        // not a one-element list.
        assertTrue(codec.doTargetDecode("TarNum=2,x=1.0,y=2.0,amp=3,end\r\n".getBytes()).isEmpty());
        // An unparsable value or count throws NumberFormatException out of doTargetDecode instead
        // of being skipped.
        assertThrows(NumberFormatException.class, () -> codec.doTargetDecode("TarNum=1,x=?,y=2,amp=3,end".getBytes()));
        assertThrows(NumberFormatException.class, () -> codec.doTargetDecode("TarNum=one,end".getBytes()));
    }

    @Test
    public void protocol0SeriesFollowOnWithoutLabelAndATFails() {
        codec.setCheckNoise(true);
        // The values 0 to 383 all follow the one InterNoise label. The first 128 fill the inter
        // series, the next 128 the exter series and the last 128 the up-down series, so row i
        // holds i, 128 + i and 256 + i.
        StringBuilder all = new StringBuilder("InterNoise: ");
        for (int i = 0; i < 384; i++) {
            all.append(i).append(',');
        }
        // three replies, cut between values inside the first and the second series
        int a = all.indexOf(",", 300) + 1;
        int b = all.indexOf(",", 1100) + 1;
        for (String reply : new String[]{all.substring(0, a), all.substring(a, b), all.substring(b)}) {
            // Each piece gets its own CRLF, yet the values still join across the cuts, so a line
            // end does not close a series.
            decode(reply + "\r\n");
        }
        assertEquals(1, events.size());
        NoiseReceivedEvent e = (NoiseReceivedEvent) events.get(0);
        assertTrue(e.isFinished());
        for (int i = 0; i < 128; i++) {
            assertArrayEquals(new int[]{i, 128 + i, 256 + i},
                    new int[]{e.getInterNoise()[i], e.getExterNoise()[i], e.getUpDownNoise()[i]});
        }
        assertTrue(codec.checkNoiseEnoughData());

        codec.setCheckNoise(true);
        // AT+ERROR ends this short capture as unfinished. Its inter series reads 0 at index 0, not
        // 5, and checkNoiseEnoughData turns false.
        decode("InterNoise: 5,6,\r\nExterNoise: 7,\r\nUpDownNoise: 8,9,\r\nAT+ERROR\r\n");
        e = (NoiseReceivedEvent) events.get(1);
        assertFalse(e.isFinished());
        assertEquals(0, e.getInterNoise()[0]);
        assertFalse(codec.checkNoiseEnoughData());
        // No capture is armed now, so this noise line adds no event and the count stays 2.
        decode("InterNoise: 1,\r\n");
        assertEquals(2, events.size());
    }

    @Test
    public void protocol1DoorEndsAtIts115thValueAndBackPointsFollowTheirHeader() {
        Constants.PROTOCOL_VER = 1;
        codec.setCheckNoise(true);
        // Protocol 1 door noise: 0.5 and then 1.5 up to 113.5 give 114 values, which is not enough
        // to end the capture.
        StringBuilder door = new StringBuilder("CFarAmpNoise: 0.5,");
        for (int i = 1; i < 114; i++) {
            door.append(i).append(".5,");
        }
        decode(door + "\r\n");
        assertTrue(events.isEmpty());
        // The 115th value, 114.5, arrives in a later reply and ends the capture. Index 57 holds
        // 57.5, and index 115 stays null.
        decode("114.5,\r\n");
        Double[] values = ((NoiseReceivedEventVer1) events.get(0)).getDoorNoise();
        assertEquals(114.5, values[114], 1e-9);
        assertEquals(57.5, values[57], 1e-9);
        assertNull(values[115]);
        assertTrue(codec.checkNoiseEnoughData());

        codec.setCheckNoise(true);
        // A BackPoint header with count 12 is followed by 12 lines of Range, Angle and Elevation.
        // The last point reads Range 12.25 and Angle -11.0, and slot 12 stays null.
        StringBuilder points = new StringBuilder("BackPoint 12: ");
        for (int i = 0; i < 12; i++) {
            points.append("Range = ").append(i + 1).append(".25,Angle = -").append(i).append(".0,Elevation = 0.").append(i).append(",\r\n");
        }
        decode(points.toString());
        NoiseReceivedEventVer1 e = (NoiseReceivedEventVer1) events.get(1);
        assertTrue(e.isFinished());
        BackPointBean last = e.getBackPointNoise()[11];
        assertEquals(12.25, last.getRange(), 1e-9);
        assertEquals(-11.0, last.getAngle(), 1e-9);
        assertNull(e.getBackPointNoise()[12]);

        codec.setCheckNoise(true);
        // A count of 0 ends the capture at once with an empty first slot. AT+ERROR inside a point
        // ends it unfinished, so four captures give four events.
        decode("BackPoint 0:\r\n");
        assertNull(((NoiseReceivedEventVer1) events.get(2)).getBackPointNoise()[0]);
        codec.setCheckNoise(true);
        decode("BackPoint 3: Range = 1.00,Angle = 2.0,AT+ERROR\r\n");
        assertFalse(((NoiseReceivedEventVer1) events.get(3)).isFinished());
        assertEquals(4, events.size());
    }

    private void decode(String reply) {
        codec.doConfigDecode(DataModel.getInstance(), reply.getBytes());
    }
}
