/*
 * Builds the JSON-array text frames the tablet sends over WAMP: a status publish, an unblock
 * subscription, an unblock result publish, a metapackage RPC call and an ad tracking publish. Each
 * builder uses String.format with the message type ID first, and identifies the tablet as t_sn by
 * its separator-free lowercase Wi-Fi MAC. String arguments are inserted as given without JSON
 * escaping, so they must not contain quotes or backslashes.
 */
package cz.draviria.tablendlauncher.utils;

import android.content.Context;

public class WampMessageProvider
{
    /** WAMP Message Types ID's */

    public static final int TYPE_ID_WELCOME        = 0;
    public static final int TYPE_ID_PREFIX         = 1; // [1,"prefix","URI"]
    public static final int TYPE_ID_CALL           = 2; // [2,"id","procURI",<arg1>,<arg2>,...]
    public static final int TYPE_ID_CALLRESULT     = 3; // [3,"id",result]
    public static final int TYPE_ID_CALLERROR      = 4; // [4,"id","errorURI","errorDesc"]
    public static final int TYPE_ID_SUBSCRIBE      = 5; // [5,topicURI]
    public static final int TYPE_ID_UNSUBSCRIBE    = 6; // [6,topicURI]
    public static final int TYPE_ID_PUBLISH        = 7; // [7,topicURI,event]
    public static final int TYPE_ID_EVENT          = 8; // [8,topicURI,event]

    /** WAMP Message URI-s */

    // SUBSCRIBE
    public static final String URI_TABLET_UNBLOCK_SUBSCRIBE     = "/v1.0/pubsub/tablet/unblock/"; // + hash

    // CALL
    public static final String URI_TABLET_CALL_METAPACKAGE      = "/v1.0/rpc/tablet/metapackage";

    // PUBLISH
    public static final String URI_TABLET_STATUS                = "/v1.0/pubsub/tablet/status";
    /**
     * The unblock hash is appended here, as it is to the subscribe topic, so a result goes to the
     * topic of the same unblock.
     */
    public static final String URI_TABLET_UNBLOCK_DONE          = "/v1.0/pubsub/tablet/unblock/done/"; // + hash
    public static final String URI_TABLET_ADS_TRACK             = "/v1.0/ads/track";

    /** WAMP Status Messages EC-s */

    public static final int EVENT_CODE_HEARTBEAT = 1;
    /**
     * Sent as the ec field of the status message.
     */
    public static final int EVENT_CODE_TABLET_IN = 3;
    public static final int EVENT_CODE_TABLET_OUT = 4;
    public static final int EVENT_CODE_UPDATE_START = 5;
    public static final int EVENT_CODE_UPDATE_FINISHED = 6;

    /** WAMP TABLET UNBLOCK RESULTS */

    public static final int TABLEND_UNLOCK_RESULT_OK = 100;
    /**
     * Sent as the result field of the unblock-done message.
     */
    public static final int TABLEND_UNLOCK_RESULT_ERROR = 501;

    /** WAMP MESSAGE PROVIDER METHODS */

    public static String getTabletStatusMessage(Context context, int event_code)
    {
        // Example for event code 1 and battery 100:
        // [7,"/v1.0/pubsub/tablet/status",{"dt":2,"t_sn":"<mac>","ec":1,"bs":100,"sw":"<release>"}];
        // dt is always 2.
        return String.format("[%d,\"%s\",{\"dt\":%d,\"t_sn\":\"%s\",\"ec\":%d,\"bs\":%d,\"sw\":\"%s\"}]",
                TYPE_ID_PUBLISH,
                URI_TABLET_STATUS,
                2,
                SystemInfo.getWifiMAC(context, true),
                event_code,
                SystemInfo.batteryLevel,
                SystemInfo.getOSVersion());
    }

    public static String getTabletUnblockSubscribeMessage(String hash)
    {
        // Example: hash "abc" gives [5,"/v1.0/pubsub/tablet/unblock/abc"].
        return String.format("[%d,\"%s\"]", TYPE_ID_SUBSCRIBE, (URI_TABLET_UNBLOCK_SUBSCRIBE + hash));
    }

    // UNLOCK RESULT = 100 (OK), 501 (FAILED)
    public static String getTabletUnblockDoneMessage(Context context, String hash, int result)
    {
        // The hash must match the subscribed one so the result reaches the same unblock topic.
        return String.format("[%d,\"%s\",{\"t_sn\":\"%s\",\"result\":%d}]",
                WampMessageProvider.TYPE_ID_PUBLISH,
                (WampMessageProvider.URI_TABLET_UNBLOCK_DONE + hash),
                SystemInfo.getWifiMAC(context, true),
                result);
    }

    public static String getTabletCallMetapackageMessage(Context context, String uniqueHash)
    {
        // Call frames list the type, the call ID, the procedure URI and then one argument object;
        // uniqueHash acts as the call ID that a type-3 result echoes back.
        return String.format("[%d,\"%s\",\"%s\",{\"t_sn\":\"%s\"}]",
                WampMessageProvider.TYPE_ID_CALL,
                uniqueHash,
                WampMessageProvider.URI_TABLET_CALL_METAPACKAGE,
                SystemInfo.getWifiMAC(context, true));
    }

    public static String getTabletAdsTrackMessage(Context context, String campaignName, int timeShowed)
    {
        // timeShowed is written as a bare JSON number, while campaignName is quoted.
        return String.format("[%d,\"%s\",{\"t_sn\":\"%s\",\"campaign_name\":\"%s\",\"time_showed\":%d}]",
                WampMessageProvider.TYPE_ID_PUBLISH,
                WampMessageProvider.URI_TABLET_ADS_TRACK,
                SystemInfo.getWifiMAC(context, true),
                campaignName,
                timeShowed);
    }
}
