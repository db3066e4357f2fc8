/*
 * WampMessageReceiver.analyze turns a raw socket frame into an event, given the id of the tablet's
 * pending call and its own hash, and returns null for anything it rejects. Rejected cases are
 * truncated JSON, a missing rent_time, another tablet's topic, a result for another call id and an
 * empty string. An EVENT on the tablet's own topic becomes an UnblockEvent, and a CALLRESULT
 * becomes a MetadataEvent.
 */
package cz.draviria.tablendlauncher.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cz.draviria.tablendlauncher.TabletCase;
import cz.draviria.tablendlauncher.events.MetadataEvent;
import cz.draviria.tablendlauncher.events.UnblockEvent;

import org.junit.Test;

public class WampMessageReceiverTest extends TabletCase
{
    @Test
    public void onlyWellFormedMessagesForThisTabletBecomeEvents()
    {
        assertNull(WampMessageReceiver.analyze("[8,\"/v1.0/pubsub/tablet/unblock/ab12\",{\"rent_time\":", "call-1", "ab12"));
        assertNull(WampMessageReceiver.analyze("[8,\"/v1.0/pubsub/tablet/unblock/ab12\",{\"rent\":5}]", "call-1", "ab12"));
        assertNull(WampMessageReceiver.analyze("[8,\"/v1.0/pubsub/tablet/unblock/cd34\",{\"rent_time\":5}]", "call-1", "ab12"));
        assertNull(WampMessageReceiver.analyze("[3,\"call-0\",{\"apps\":[]}]", "call-1", "ab12"));
        assertNull(WampMessageReceiver.analyze("", "call-1", "ab12"));

        assertEquals(5, ((UnblockEvent) WampMessageReceiver.analyze("[8,\"/v1.0/pubsub/tablet/unblock/ab12\",{\"rent_time\":5}]", "call-1", "ab12")).getRentTime());
        MetadataEvent result = (MetadataEvent) WampMessageReceiver.analyze("[3,\"call-1\",{\"apps\":[{\"name\":\"com.example.maps\",\"version\":\"2.0\"}],\"wallpaper\":{}}]", "call-1", "ab12");
        assertEquals("com.example.maps", result.getApps()[0].name);
        // Fields absent from the metapackage come back as null, while the ad object is null when
        // there is no ads key.
        assertNull(result.getApps()[0].link);
        assertNull(result.getWallpaperObject().link);
        assertNull(result.getAdObject());
        // A result whose call id is admin is accepted whatever call is pending, which is how
        // server.push reaches the tablet.
        assertTrue(WampMessageReceiver.analyze("[3,\"admin\",{}]", "call-1", "ab12") instanceof MetadataEvent);
    }
}
