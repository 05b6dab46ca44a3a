/*
 * Drives RelationManager's friend and follow calls between two fresh accounts, switching the
 * current account with signIn to act from either side. Every call follows one pattern: a response
 * subclass hands its code and result to done, or its exception to fail. Both fill out, and await
 * pumps until out is set, clears it and returns the result. Since out is a single slot, calls have
 * to be made and awaited one at a time. The tests compare the server's answers with local stores
 * read through the static InvitationInfo, FriendInfo and FollowInfo lookups.
 */
package com.lanvavik.sdk.im;

import static com.lanvavik.sdk.im.ImTestSupport.app;
import static com.lanvavik.sdk.im.ImTestSupport.pump;
import static com.lanvavik.sdk.im.ImTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvavik.gcm.component.SdkUtils;
import com.lanvavik.sdk.im.api.relation.RelationSystem.FollowInfo;
import com.lanvavik.sdk.im.api.relation.RelationSystem.FriendInfo;
import com.lanvavik.sdk.im.api.relation.RelationSystem.InvitationInfo;
import com.lanvavik.sdk.im.net.iface.RelationManager;
import com.lanvavik.sdk.im.responses.relation.AcceptFriendResponse;
import com.lanvavik.sdk.im.responses.relation.AddFriendResponse;
import com.lanvavik.sdk.im.responses.relation.DeleteFriendResponse;
import com.lanvavik.sdk.im.responses.relation.FriendFollowerListResponse;
import com.lanvavik.sdk.im.responses.relation.FriendFollowingListResponse;
import com.lanvavik.sdk.im.responses.relation.FriendListApplyingToMeResponse;
import com.lanvavik.sdk.im.responses.relation.FriendListApplyingToOthersResponse;
import com.lanvavik.sdk.im.responses.relation.GetFriendInfoResponse;
import com.lanvavik.sdk.im.responses.relation.GetFriendListResponse;
import com.lanvavik.sdk.im.responses.relation.GetStrangerInfoResponse;
import com.lanvavik.sdk.im.responses.relation.RefuseFriendResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RelationJobsTest {
    private String a;
    private String b;
    private String aSupa;
    private String bSupa;
    private RelationManager rm;
    /** error code and result of the last call. */
    private Object[] out;

    @Before
    public void setUp() throws Exception {
        ImTestSupport.setUp();
        long n = System.nanoTime();
        a = "a" + n;
        b = "b" + n;
        bSupa = signIn(b, true).mSupaNo;
        // b is signed in first to learn its number and a last, so tests start as a; rm is built
        // once and keeps acting for whichever account signIn made current.
        aSupa = signIn(a, true).mSupaNo;
        rm = new RelationManager(app);
    }

    /**
     * Stores a two-slot record: the code boxed as Integer and the result, which may be null.
     */
    private void done(int code, Object result) {
        out = new Object[] {code, result};
    }

    private Object await() throws Exception {
        pump(new Callable<Boolean>() {
            public Boolean call() { return out != null; }
        });
        // out is cleared before returning so the next call's await waits for its own callback
        // instead of seeing this one.
        Object[] r = out;
        out = null;
        // A one-slot record can only come from fail, so the exception turns into a test failure
        // that carries it.
        if (r.length == 1) {
            throw new AssertionError(r[0]);
        }
        // Code 0 yields the result; any other code comes back as the Integer itself, letting
        // callers tell a refusal from data, as friendInfo(bSupa) does after the delete.
        return (Integer) r[0] == 0 ? r[1] : r[0];
    }

    /**
     * Records the exception alone; the record's length of 1 is what tells await the call failed.
     */
    private void fail(Exception e) {
        out = new Object[] {e};
    }

    /**
     * Sends fid a request with a greeting and a source string and returns the invitation the
     * server hands back.
     */
    private InvitationInfo add(String fid) throws Exception {
        rm.addFriend(fid, "hi", "game", new AddFriendResponse(app) {
            public void onFriendAdded(int c, String m, InvitationInfo r) { done(c, r); }
            public void onError(Exception e) { fail(e); }
        });
        return (InvitationInfo) await();
    }

    @SuppressWarnings("unchecked")
    private List<InvitationInfo> appliedToMe() throws Exception {
        rm.getAppliedFriendList("list", new FriendListApplyingToMeResponse(app) {
            public void onApplyingToMeList(int c, String m, List<InvitationInfo> r) { done(c, r); }
            public void onError(Exception e) { fail(e); }
        });
        return (List<InvitationInfo>) await();
    }

    @SuppressWarnings("unchecked")
    private List<FriendInfo> friends() throws Exception {
        rm.getFriendList("list", new GetFriendListResponse(app) {
            public void onFriendList(int c, String m, List<FriendInfo> r) { done(c, r); }
            public void onError(Exception e) { fail(e); }
        });
        return (List<FriendInfo>) await();
    }

    private Object friendInfo(String fid) throws Exception {
        rm.getFriendInfo(fid, "info", new GetFriendInfoResponse(app) {
            public void onFriendInfo(int c, String m, FriendInfo r) { done(c, r); }
            public void onError(Exception e) { fail(e); }
        });
        return await();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void addRefuseAddAcceptDelete() throws Exception {
        // A fresh invitation reads status 2 from the sender's side, and the same request shows in
        // a's list of requests to others.
        InvitationInfo sent = add(bSupa);
        assertEquals(bSupa, sent.mPartner);
        assertEquals(2, sent.mStatus);
        rm.getApplyingFriendList("list", new FriendListApplyingToOthersResponse(app) {
            public void onApplyingToOthersList(int c, String m, List<InvitationInfo> r) { done(c, r); }
            public void onError(Exception e) { fail(e); }
        });
        assertEquals(bSupa, ((List<InvitationInfo>) await()).get(0).mPartner);

        // After the switch the same RelationManager acts as b, so the request now shows as
        // incoming, with a as partner.
        signIn(b, false);
        List<InvitationInfo> toMe = appliedToMe();
        assertEquals(1, toMe.size());
        assertEquals(aSupa, toMe.get(0).mPartner);
        assertEquals(0, toMe.get(0).mInvitationType);
        // Refusing moves the invitation to 3 on the server and in the local store and empties b's
        // incoming list; no friendship results.
        rm.refuseFriend(aSupa, "no", "game", new RefuseFriendResponse(app) {
            public void onFriendRefused(int c, String m, InvitationInfo r) { done(c, r); }
            public void onError(Exception e) { fail(e); }
        });
        assertEquals(3, ((InvitationInfo) await()).mStatus);
        assertTrue(appliedToMe().isEmpty());
        assertEquals(3, InvitationInfo.getAllInvitationInfo(app, null, 0,
                SdkUtils.FormPartBuilder.ValidState.NONE).get(0).mStatus);
        assertTrue(friends().isEmpty());

        // A second request after a refusal is taken as new, and accepting it makes a appear as b's
        // friend in the server answer, the local search, the list and the single lookup.
        signIn(a, false);
        add(bSupa);
        signIn(b, false);
        assertEquals(1, appliedToMe().size());
        rm.acceptFriend(aSupa, "ok", "game", false, new AcceptFriendResponse(app) {
            public void onFriendAccepted(int c, String m, FriendInfo r) { done(c, r); }
            public void onError(Exception e) { fail(e); }
        });
        assertEquals(aSupa, ((FriendInfo) await()).mFriendSupaNo);
        assertEquals(aSupa, FriendInfo.searchFriend(app, aSupa).mFriendSupaNo);
        assertEquals(aSupa, friends().get(0).mFriendSupaNo);
        assertEquals(aSupa, ((FriendInfo) friendInfo(aSupa)).mFriendSupaNo);

        // Back on a, the friendship shows the other way round and a's local store holds exactly b.
        signIn(a, false);
        assertEquals(bSupa, friends().get(0).mFriendSupaNo);
        assertEquals(1, FriendInfo.getAllFriends(app).size());
        // Deleting removes b from a's local store and from the server list, so a later friendInfo
        // for b returns only a code.
        rm.deleteFriend(bSupa, "bye", "game", new DeleteFriendResponse(app) {
            public void onFriendDeleted(int c, String m, FriendInfo r) { done(c, r); }
            public void onError(Exception e) { fail(e); }
        });
        assertEquals(bSupa, ((FriendInfo) await()).mFriendSupaNo);
        assertTrue(FriendInfo.getAllFriends(app).isEmpty());
        assertTrue(friends().isEmpty());
        assertTrue(friendInfo(bSupa) instanceof Integer); // a non-zero code, no friend

        // b's local store still holds a until b fetches; getFriendList then replaces the local
        // friends with the server list, which is empty after a's delete.
        signIn(b, false);
        assertEquals(1, FriendInfo.getAllFriends(app).size());
        assertTrue(friends().isEmpty()); // the list from the server drops the stored friend
        assertTrue(FriendInfo.getAllFriends(app).isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void strangerInfoAndFollows() throws Exception {
        // Before any request, b looks up as a stranger with status -1.
        rm.getStrangerInfo(bSupa, "find", new GetStrangerInfoResponse(app) {
            public void onStrangerInfo(int c, String m, InvitationInfo r) { done(c, r); }
            public void onError(Exception e) { fail(e); }
        });
        InvitationInfo stranger = (InvitationInfo) await();
        assertEquals(bSupa, stranger.mPartner);
        assertEquals(-1, stranger.mStatus);
        // Sending a request also makes a follow b: both the following list and the local
        // FollowInfo store show b with mFriendType 1.
        add(bSupa);

        rm.getFollowingList("following", new FriendFollowingListResponse(app) {
            public void onFollowingList(int c, String m, List<FollowInfo> r) { done(c, r); }
            public void onError(Exception e) { fail(e); }
        });
        List<FollowInfo> following = (List<FollowInfo>) await();
        assertEquals(bSupa, following.get(0).mFriendSupaNo);
        assertEquals(1, following.get(0).mFriendType);
        assertEquals(bSupa, FollowInfo.searchFriend(app, bSupa).mFriendSupaNo);

        // On b's side a appears as a follower with mFriendType 0, and being followed adds no
        // FriendInfo for a.
        signIn(b, false);
        rm.getFollowerList("follower", new FriendFollowerListResponse(app) {
            public void onFollowerList(int c, String m, List<FollowInfo> r) { done(c, r); }
            public void onError(Exception e) { fail(e); }
        });
        List<FollowInfo> followers = (List<FollowInfo>) await();
        assertEquals(aSupa, followers.get(0).mFriendSupaNo);
        assertEquals(0, followers.get(0).mFriendType);
        assertNull(FriendInfo.searchFriend(app, aSupa));
    }
}
