/*
 * Exercises the IM SDK's message flow against the test service: composing and sending, the body
 * size limit, failure and expiry, syncing with paging, read marks and sync throttling. Each test
 * signs in two fresh accounts and sends as a through send. It then usually signs in as b and pulls
 * messages with sync or the plain sync call. Both helpers start background work and block in pump
 * until a callback fills an AtomicReference, so assertions run only once the result is in. Local
 * rows are read back through messages with a selection and its arguments, and event tallies
 * through count.
 */
package com.lanvavik.sdk.im;

import static com.lanvavik.sdk.im.ImTestSupport.app;
import static com.lanvavik.sdk.im.ImTestSupport.broadcastSent;
import static com.lanvavik.sdk.im.ImTestSupport.count;
import static com.lanvavik.sdk.im.ImTestSupport.messages;
import static com.lanvavik.sdk.im.ImTestSupport.pump;
import static com.lanvavik.sdk.im.ImTestSupport.settle;
import static com.lanvavik.sdk.im.ImTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.Bundle;

import com.lanvavik.gcm.component.DbProvider;
import com.lanvavik.sdk.im.api.account.ApusAccountManager;
import com.lanvavik.sdk.im.api.message.Message;
import com.lanvavik.sdk.im.api.message.MessageApi;
import com.lanvavik.sdk.im.exception.InvalidParamException;
import com.lanvavik.sdk.im.util.KeyValueStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import standin.ImService;

@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {
    private String a;
    private String b;
    private String bSupa;

    @Before
    public void setUp() throws Exception {
        ImTestSupport.setUp();
        // The nanoTime suffix gives every run new account names, so rows or relations left on the
        // shared service by earlier tests cannot leak in.
        long n = System.nanoTime();
        a = "a" + n;
        b = "b" + n;
        // b is signed in first only to learn its mSupaNo, the address a sends to; a is signed in
        // last so it is the current account when each test starts.
        bSupa = signIn(b, true).mSupaNo;
        signIn(a, true);
    }

    /** Composes and sends as the current account; the outcome's name, or the exception. */
    private Object send(String to, String body, Message[] composed) throws Exception {
        // Ends up holding "sent", "failed <code>" or the exception, set by whichever of the three
        // callbacks the send reaches; pump spins until it is non-null.
        final AtomicReference<Object> out = new AtomicReference<Object>();
        MessageApi api = new MessageApi(app);
        Message msg = api.composeSendingMessage(to, body, false);
        // composed is an optional out-parameter: a caller that needs the row passes a one-element
        // array and gets the message in slot 0.
        if (composed != null) {
            composed[0] = msg;
        }
        // A freshly composed row is already stored with status 4 before any network call, so the
        // local insert is checked apart from the send.
        assertEquals(4, messages("_id=?", String.valueOf(msg.mLocalMessageId)).get(0).mStatus);
        api.sendMessage(msg, new MessageApi.SendMessageResponseWrapper(app) {
            public void onSuccessResponse2(int code, String d, JSONObject j) { out.set("sent"); }
            public void onFailedResponse2(int code, String d, JSONObject j) { out.set("failed " + code); }
            public void onErrorResponse2(Exception e) { out.set(e); }
        });
        pump(new Callable<Boolean>() {
            public Boolean call() { return out.get() != null; }
        });
        return out.get();
    }

    /**
     * Pulls all messages for the current account with the given page size; done receives the
     * finishing code or exception, and settle then lets follow-up work such as storing the sync
     * time finish before the caller counts events.
     */
    private void sync(int limit) throws Exception {
        final AtomicReference<Object> done = new AtomicReference<Object>();
        new MessageApi(app).synAllMessageFromServer(null, null, limit,
                new MessageApi.QueryMessageResponseWrapper(app) {
                    public void onSyncFinishSuccess(int c, String d, JSONObject j, Bundle e) { done.set(c); }
                    public void onSyncFinishError(Exception e) { done.set(e); }
                });
        pump(new Callable<Boolean>() {
            public Boolean call() { return done.get() != null; }
        });
        settle();
    }

    @Test
    public void sendMessageStoresServerIdAndTime() throws Exception {
        // The one-element array lets the test find the row that send composed, since send returns
        // only the outcome.
        Message[] m = new Message[1];
        assertEquals("sent", send(bSupa, "hello", m));
        Message row = messages("_id=?", String.valueOf(m[0].mLocalMessageId)).get(0);
        assertEquals(1, row.mStatus);
        assertNotNull(row.mRemoteMessageId);
        assertTrue(row.mRemoteMessageTime > 0);
    }

    @Test
    public void bodyLimitIs2048Utf8Bytes() throws Exception {
        // 2048 ASCII characters take exactly 2048 UTF-8 bytes, so this is the largest body the
        // limit accepts.
        char[] ascii = new char[2048];
        Arrays.fill(ascii, 'a');
        assertEquals("sent", send(bSupa, new String(ascii), null));
        // 683 characters is far below 2048 as a count but one byte over in UTF-8, so the rejection
        // shows the limit is on bytes; the error arrives through onErrorResponse2 and the row is
        // left at status 2.
        char[] wide = new char[683];
        Arrays.fill(wide, '\u4e2d'); // 3 bytes each: 2049
        Message[] m = new Message[1];
        assertTrue(send(bSupa, new String(wide), m) instanceof InvalidParamException);
        assertEquals(2, messages("_id=?", String.valueOf(m[0].mLocalMessageId)).get(0).mStatus);
    }

    @Test
    public void failedAndExpiredSendsBecomeStatus2() throws Exception {
        Message[] m = new Message[1];
        // "1" serves as a recipient with no account, so the server answers with a failure code and
        // send returns "failed <code>".
        assertTrue(String.valueOf(send("1", "to nobody", m)).startsWith("failed"));
        assertEquals(2, messages("_id=?", String.valueOf(m[0].mLocalMessageId)).get(0).mStatus);

        // a sending row whose 60 s have passed reads back as failed
        Message pending = new MessageApi(app).composeSendingMessage(bSupa, "late", false);
        // msg_localexpire is in seconds; moving it to one second before now, with no send attempt
        // at all, is enough to make the row read back as 2.
        ContentValues v = new ContentValues();
        v.put("msg_localexpire", System.currentTimeMillis() / 1000 - 1);
        app.getContentResolver().update(DbProvider.CONTENT_MESSAGE_URI, v,
                "_id=?", new String[] {String.valueOf(pending.mLocalMessageId)});
        assertEquals(2, messages("_id=?", String.valueOf(pending.mLocalMessageId)).get(0).mStatus);
    }

    @Test
    public void resendingAFailedSendRefreshesItsTime() throws Exception {
        MessageApi api = new MessageApi(app);
        String id = String.valueOf(api.composeSendingMessage(bSupa, "again", false).mLocalMessageId);
        ContentValues v = new ContentValues(); // composed two minutes ago, never sent
        // The expiry sits 60 s after the backdated compose time, matching the 60 s window, and is
        // already 60 s past, so the row reads as failed before the resend.
        v.put("msg_localtime", System.currentTimeMillis() / 1000 - 120);
        v.put("msg_localexpire", System.currentTimeMillis() / 1000 - 60);
        app.getContentResolver().update(DbProvider.CONTENT_MESSAGE_URI, v, "_id=?", new String[] {id});
        Message failed = messages("_id=?", id).get(0);
        assertEquals(2, failed.mStatus);

        // The resend has to refresh the local time and expiry; with the old expiry already past,
        // the row would otherwise read back as 2 straight away.
        api.sendMessage(failed, null);
        assertEquals(4, messages("_id=?", id).get(0).mStatus); // sending again, not expired at once
        // With no callback to pump on, settle waits for the background send to finish before the
        // status 1 check.
        settle();
        assertEquals(1, messages("_id=?", id).get(0).mStatus);
    }

    @Test
    public void syncReceivesWhatAnotherAccountSent() throws Exception {
        // a sends to b; b then signs in with false and pulls, and the new-message broadcast marks
        // the point at which the synced row has been stored.
        send(bSupa, "hi b", null);
        signIn(b, false);
        new MessageApi(app).syncAllMessageFromServer(null, null);
        pump(new Callable<Boolean>() {
            public Boolean call() { return broadcastSent(SDKBroadcast.ACTION_ON_NEW_MESSAGE_RECEIVED); }
        });
        List<Message> unread = new MessageApi(app).getAllUnreadMessageFromLocal();
        assertEquals(1, unread.size());
        assertEquals("hi b", unread.get(0).mMessageBody);
        assertTrue(unread.get(0).isIncomingMessage);
    }

    @Test
    public void pagingStopsWhenAPageIsShortOrTheRestFits() throws Exception {
        send(bSupa, "1", null);
        send(bSupa, "2", null);
        signIn(b, false);
        sync(2); // exactly one full page: total == limit, no second request
        assertEquals(1, count(3));
        assertEquals(2, messages("io_type=?", "1").size());

        signIn(a, false);
        for (int i = 3; i <= 7; i++) {
            send(bSupa, String.valueOf(i), null);
        }
        signIn(b, false);
        // Clearing the recorded events resets what count(3) tallies, so the 2 below belongs to
        // this sync alone, while the 7 incoming rows include the 2 stored by the first sync.
        ImTestSupport.events.clear();
        sync(2); // 5 new: a page of 2, then the remaining 3 in one page
        assertEquals(2, count(3));
        assertEquals(7, messages("io_type=?", "1").size());
    }

    @Test
    public void markReadGoesLocalThenServer() throws Exception {
        send(bSupa, "one", null);
        send(bSupa, "two", null);
        signIn(b, false);
        // A limit of 100 pulls both messages in one page, so b holds two unread rows before any
        // mark.
        sync(100);
        MessageApi api = new MessageApi(app);
        assertEquals(2, api.getUnreadMessageCountFromLocal());
        List<Message> unread = api.getAllUnreadMessageFromLocal();
        Message read = unread.get(0);

        // Marking has two phases: the local row becomes 16 and leaves the unread count at once,
        // before any server call, so the count drops from 2 to 1 without waiting.
        api.markMessagesRead(Collections.singletonList(read));
        assertEquals(16, messages("_id=?", String.valueOf(read.mLocalMessageId)).get(0).mStatus);
        assertEquals(1, api.getUnreadMessageCountFromLocal());
        settle(); // event 4 commits to the server, event 5 moves 16 -> 32
        assertEquals(32, messages("_id=?", String.valueOf(read.mLocalMessageId)).get(0).mStatus);
        assertTrue(ImService.isRead(read.mRemoteMessageId));
        // The unmarked message stays 8 locally and unread on the server, showing that the mark
        // touched only the listed row.
        Message other = unread.get(1);
        assertEquals(8, messages("_id=?", String.valueOf(other.mLocalMessageId)).get(0).mStatus);
        assertTrue(!ImService.isRead(other.mRemoteMessageId));

        // the server's mark moves only rows read locally (16), not unread ones (8)
        api.onMarkToServerSuccess(new ArrayList<Message>(Collections.singletonList(other)));
        assertEquals(8, messages("_id=?", String.valueOf(other.mLocalMessageId)).get(0).mStatus);
    }

    @Test
    public void syncIsThrottledTo30MinutesThroughOneStore() throws Exception {
        // Event 6 starts a sync only when no last-sync time is stored or the stored one is older
        // than 30 minutes; settle lets the sync and the event that stores its time finish.
        GlobalEventNotificationApi.sendNotification(app, 6, null);
        settle();
        assertEquals(1, count(3)); // never synced: a sync ran, and event 3 stored the time
        String stored = KeyValueStore.getValue(app, Constants.MessageSystem.KEY_LAST_SYNC_TIME);
        assertNotNull(stored);

        // Fired again within the window, the event finds a fresh stored time and runs no sync, so
        // count(3) stays at 1.
        GlobalEventNotificationApi.sendNotification(app, 6, null);
        settle();
        assertEquals(1, count(3));

        // The stored value is in milliseconds: 31 × 60 × 1000 = 1,860,000 ms back is past the
        // 1,800,000 ms window, so the third event syncs again.
        KeyValueStore.putValue(app, Constants.MessageSystem.KEY_LAST_SYNC_TIME,
                String.valueOf(System.currentTimeMillis() - 31 * 60 * 1000));
        GlobalEventNotificationApi.sendNotification(app, 6, null);
        settle();
        assertEquals(2, count(3));
    }
}
