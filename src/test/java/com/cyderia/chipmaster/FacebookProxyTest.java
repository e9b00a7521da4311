/*
 * Robolectric tests of FacebookProxy's static entry points, run against a real ChipMaster
 * activity. Each entry point reports back as a string added to NativeCalls.calls, such as "onLogin
 * false", and awaitCall or NativeCalls.await waits for it. Sessions are opened directly from a
 * test access token with chosen permissions. Requests therefore run without a user login, and
 * dialogs and started activities are checked through Robolectric shadows.
 */
package com.cyderia.chipmaster;

import static com.cyderia.chipmaster.NativeCalls.awaitCall;
import static com.cyderia.chipmaster.NativeCalls.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoggingBehavior;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.widget.WebDialog;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeCalls.Facebook.class)
public class FacebookProxyTest {
    /**
     * Kept so the tests can drive the activity through pause, stop and restart.
     */
    private ActivityController<ChipMaster> controller;
    private ChipMaster activity;

    @Before
    public void launch() {
        // The active session is static, so it is cleared before the activity is built and each
        // test starts logged out.
        Session.setActiveSession(null);
        controller = Robolectric.buildActivity(ChipMaster.class).setup();
        activity = controller.get();
        // Cleared after setup so callbacks from startup are not counted by the tests.
        calls.clear();
    }

    @After
    public void forgetToken() {
        // Clearing the token information also removes the cached token, so the next test's silent
        // login finds nothing.
        if (Session.getActiveSession() != null) Session.getActiveSession().closeAndClearTokenInformation();
    }

    private Session openSession(String... permissions) {
        // The permissions given here are what the session reports as granted; the publish tests
        // vary them to choose a branch.
        AccessToken token = AccessToken.createFromExistingAccessToken("test-token", null, null,
                AccessTokenSource.TEST_USER, Arrays.asList(permissions));
        return Session.openActiveSessionWithAccessToken(activity, token, null);
    }

    private static String requestLog() {
        // Joins every message logged under the request tag, so the assertions can search for URLs
        // wherever they appear.
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FacebookSDK.Request")) log.append(item.msg);
        return log.toString();
    }

    @Test
    public void appIdComesFromTheStringResource() {
        assertEquals(activity.getString(R.string.app_id), FacebookProxy.staticGetFacebookAppId());
        // The id is read from the string resource, whose value in this build is the literal shown.
        assertEquals("YOUR_FACEBOOK_APP_ID", FacebookProxy.staticGetFacebookAppId());
    }

    @Test
    public void silentLoginOpensOnlyFromACachedToken() throws Exception {
        FacebookProxy.staticSilentLogin();
        // With no cached token, silent login reports false.
        awaitCall("onSilentLogin false");
        Session cached = openSession("user_friends");
        // Dropping the active session leaves the token cached, so the second silent login opens a
        // new session from that cache.
        Session.setActiveSession(null);
        FacebookProxy.staticSilentLogin();
        awaitCall("onSilentLogin true");
        assertTrue(Session.getActiveSession() != cached && Session.getActiveSession().isOpened());
        // Silent login never starts an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loginStartsLoginActivityAndItsCancelReachesTheSession() throws Exception {
        FacebookProxy.staticLogin();
        // The login activity is started asynchronously, so the test waits until it appears.
        NativeCalls.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // A cancelled result delivered to the activity reaches the session, which closes it and
        // makes the proxy report false.
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        awaitCall("onLogin false");
        assertTrue(Session.getActiveSession().isClosed());
    }

    @Test
    public void logoutClosesAnOpenSessionAndClearsItsToken() throws Exception {
        FacebookProxy.staticLogout();
        // The result is posted to the GL thread, not made on the UI thread inside the call.
        assertFalse(NativeCalls.has("onLogout false"));
        awaitCall("onLogout false");

        Session session = openSession("user_friends");
        FacebookProxy.staticLogout();
        awaitCall("onLogout true");
        assertTrue(session.isClosed());
        // After logout nothing is left in the cache for a session to open from.
        assertNull(Session.openActiveSessionFromCache(activity));
    }

    @Test
    public void withoutASessionEachJobReportsFailure() throws Exception {
        // Ten calls are made with no session, but only eight callbacks are expected;
        // GetFriendsData and PublishStory report nothing in this state.
        FacebookProxy.staticGetMyDataDetail();
        FacebookProxy.staticGetAppUsers();
        FacebookProxy.staticGetFriendDataDetail();
        FacebookProxy.staticGetFriendsData();
        FacebookProxy.staticInviteFriend("");
        FacebookProxy.staticSaveMyScore("me", 1500);
        FacebookProxy.staticGetScore("me");
        FacebookProxy.staticCheckPublishPermission();
        FacebookProxy.staticRequestPublishPermission();
        FacebookProxy.staticPublishStory();
        // The callbacks are expected in call order, so waiting for the last one means the whole
        // list is present.
        awaitCall("onRequestPublishPermission false");
        assertEquals(Arrays.asList("onGetMyDataDetail false  ", "onGetAppUsers false  ",
                "onGetFriendDataDetail false  ", "onInviteFriend false  ", "onSaveMyScore false",
                "onGetScore false  ", "onCheckPublishPermission false", "onRequestPublishPermission false"), calls);
        // Asking for publish permission without a session starts no login activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withASessionEachRequestIsBuiltAsCodedAndReportsTheSdkError() throws Exception {
        // Debug mode plus the REQUESTS behaviour make the SDK log each request URL under the tag
        // that requestLog reads.
        Settings.setIsDebugEnabled(true);
        Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);
        openSession("user_friends");
        FacebookProxy.staticGetMyDataDetail();
        FacebookProxy.staticGetAppUsers();
        FacebookProxy.staticGetFriendDataDetail();
        FacebookProxy.staticGetFriendsData();
        FacebookProxy.staticSaveMyScore("me", 1500);
        FacebookProxy.staticGetScore("friend1");
        FacebookProxy.staticCheckPublishPermission();
        // Seven calls are made, so seven callbacks are awaited before the log and results are
        // checked.
        NativeCalls.await(() -> calls.size() == 7);
        String log = requestLog();
        // In these URLs %2C is an encoded comma, so this is the field list id,picture, and the
        // token shows in the log as ACCESS_TOKEN_REMOVED.
        assertTrue(log, log.contains("/me?access_token=ACCESS_TOKEN_REMOVED&fields=id%2Cpicture&"));
        // The app-users query goes to the app id's own node and asks for its scores field.
        assertTrue(log, log.contains("/YOUR_FACEBOOK_APP_ID?access_token=ACCESS_TOKEN_REMOVED&fields=scores&"));
        assertTrue(log, log.contains("/me/friends?access_token=ACCESS_TOKEN_REMOVED&fields=id%2Cname%2Cpicture&"));
        assertTrue(log, log.contains("/me/friends?access_token=ACCESS_TOKEN_REMOVED&fields=name%2Cid&"));
        assertTrue(log, log.contains("/friend1/scores?access_token=ACCESS_TOKEN_REMOVED&format"));
        assertTrue(log, log.contains("/me/permissions?access_token=ACCESS_TOKEN_REMOVED&format"));
        // These four callbacks must carry extra text after the prefix, which is the error detail
        // from the SDK.
        for (String failed : new String[] {"onGetMyDataDetail false ", "onGetAppUsers false ",
                "onGetFriendDataDetail false ", "GetFriendsCallBack false {HttpStatus"}) {
            assertTrue(calls.toString(), calls.stream().anyMatch(c -> c.startsWith(failed) && c.trim().length() > failed.length()));
        }
        // The save, score and permission callbacks report a bare false, with no detail.
        assertTrue(calls.containsAll(Arrays.asList("onSaveMyScore false", "onGetScore false  ", "onCheckPublishPermission false")));
    }

    /**
     * Searches depth-first through the dialog's view tree and returns the first WebView found, or
     * null.
     */
    private static WebView webViewOf(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webViewOf(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void inviteShowsTheRequestDialogAgainAfterStopAndReportsItsOutcome() throws Exception {
        openSession("user_friends");
        FacebookProxy.staticInviteFriend("123");
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first instanceof WebDialog && first.isShowing());
        assertTrue((first.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        String url = shadowOf(webViewOf(first.getWindow().getDecorView())).getLastLoadedUrl();
        // The message is URL-encoded: %20 is a space and %3F a question mark, and the recipient
        // appears as to=123.
        assertTrue(url, url.contains("/dialog/apprequests?") && url.contains("frictionless=1")
                && url.contains("message=Will%20you%20play%20with%20me%3F") && url.contains("to=123"));

        // Stopping the activity dismisses the dialog, and restarting it shows a new dialog in its
        // place.
        controller.pause().stop();
        assertFalse(first.isShowing());
        controller.restart().start().resume();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != first && again.isShowing());

        WebView webView = webViewOf(again.getWindow().getDecorView());
        // Simulates the dialog redirecting to its success URL; the query order in the reported URL
        // can vary, so both orders are accepted.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "fbconnect://success?request=42&to%5B0%5D=123");
        NativeCalls.await(() -> !calls.isEmpty());
        assertTrue(calls.toString(), calls.get(0).equals("onInviteFriend true  fbconnect://success?request=42&to%5B0%5D=123")
                || calls.get(0).equals("onInviteFriend true  fbconnect://success?to%5B0%5D=123&request=42"));

        FacebookProxy.staticInviteFriend("");
        Dialog cancelled = ShadowDialog.getLatestDialog();
        String noRecipient = shadowOf(webViewOf(cancelled.getWindow().getDecorView())).getLastLoadedUrl();
        // An empty recipient string leaves the to parameter out of the URL altogether.
        assertFalse(noRecipient, noRecipient.contains("to="));
        cancelled.cancel();
        // Cancelling the dialog reports false along with the cancel URL.
        awaitCall("onInviteFriend false  fbconnect://cancel");
    }

    @Test
    public void requestPublishPermissionStartsTheRequestAndItsCancelReportsFalse() throws Exception {
        openSession("user_friends");
        // With only user_friends granted, asking for publish permission starts the login activity.
        FacebookProxy.staticRequestPublishPermission();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), request.getComponent().getClassName());

        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        awaitCall("onRequestPublishPermission false");
    }

    @Test
    public void publishStoryAsksForMissingPermissionsElsePostsToTheFeed() throws Exception {
        openSession("publish_actions");
        // A session missing user_friends and email starts a permission request instead of posting.
        FacebookProxy.staticPublishStory();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The main looper is drained to show that no callback is pending while the permission
        // request is open.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.toString(), calls.isEmpty());

        Session.setActiveSession(null);
        // With all three permissions granted, the story is posted directly, no activity is started
        // and the callback carries the SDK's HTTP error.
        openSession("publish_actions", "user_friends", "email");
        FacebookProxy.staticPublishStory();
        NativeCalls.await(() -> !calls.isEmpty());
        assertTrue(calls.toString(), calls.get(0).startsWith("PublishCallBack false {HttpStatus"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
