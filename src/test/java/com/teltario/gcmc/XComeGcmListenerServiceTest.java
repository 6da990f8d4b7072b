/*
 * Checks how pushed cloud messages turn into broadcasts. Each test feeds a message string to the
 * phone and counts the matching broadcast events. A message is a "SEND:" prefix followed by
 * ";;"-separated fields: an ACTION, a TIME stamp in milliseconds and optional N/V name-value
 * pairs.
 */
package com.teltario.gcmc;

import static org.junit.Assert.assertEquals;

import com.teltario.livedemoservice.tool.SystemUtils;

import java.time.Duration;

import org.junit.Test;

import standin.PhoneTest;

public class XComeGcmListenerServiceTest extends PhoneTest {

    private static final String BROADCAST =
            "BROADCAST asus.intent.action.QUERY_STATUS [com.teltario.cm.intent_has_parsed, push_time]";

    /**
     * Sends one message and lets the phone run for a second so the asynchronous handling can
     * finish. It returns how many events so far equal BROADCAST, and the count builds up over a
     * test because events() is not cleared between calls.
     */
    private long broadcasts(String message) {
        phone.gcmMessage(message);
        phone.run(Duration.ofSeconds(1));
        return phone.events().stream().filter(BROADCAST::equals).count();
    }

    @Test
    public void sendMessageBecomesItsBroadcastOnce() {
        SystemUtils.initSysProp(phone.app);
        String message = "SEND:ACTION:asus.intent.action.QUERY_STATUS;;TIME:" + System.currentTimeMillis() + ";;";
        assertEquals(1, broadcasts(message));
        // The identical message sent again leaves the total at 1, so a repeated message adds no
        // broadcast.
        assertEquals(1, broadcasts(message));
    }

    @Test
    public void expiredUntimedAndNonSendMessagesAreDropped() {
        SystemUtils.initSysProp(phone.app);
        // One day in milliseconds: 24 * 3600 * 1000 = 86,400,000.
        long day = 24L * 3600 * 1000;
        // A stamp 21 days old is dropped while one 19 days old is still broadcast, so the age
        // limit lies between the two.
        assertEquals(0, broadcasts("SEND:ACTION:asus.intent.action.QUERY_STATUS;;TIME:"
                + (System.currentTimeMillis() - 21 * day) + ";;"));
        assertEquals(0, broadcasts("SEND:ACTION:asus.intent.action.QUERY_STATUS;;"));
        assertEquals(0, broadcasts("PING:ACTION:asus.intent.action.QUERY_STATUS;;TIME:"
                + System.currentTimeMillis() + ";;"));
        assertEquals(1, broadcasts("SEND:ACTION:asus.intent.action.QUERY_STATUS;;TIME:"
                + (System.currentTimeMillis() - 19 * day) + ";;"));
    }

    @Test
    public void nameValuePairsBecomeExtras() {
        SystemUtils.initSysProp(phone.app);
        phone.gcmMessage("SEND:ACTION:asus.intent.action.FOTA_FLAG;;TIME:" + System.currentTimeMillis()
                + ";;N1:fota_flag;;V1:N;;N2:pwd;;V2:x;;");
        phone.run(Duration.ofSeconds(1));
        // The N1 and N2 names, fota_flag and pwd, show up as extra keys next to the two keys the
        // other broadcasts also carry.
        assertEquals(1, phone.events().stream().filter(
                "BROADCAST asus.intent.action.FOTA_FLAG [com.teltario.cm.intent_has_parsed, fota_flag, push_time, pwd]"::equals)
                .count());
    }
}
