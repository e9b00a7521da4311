/*
 * Robolectric tests of the ChipMaster activity. They cover how the game view and ad banner are
 * laid out and scaled, that startup survives a banner that cannot be built, the version and asset
 * helpers, key-hash logging and restoring a Facebook session after recreation.
 */
package com.cyderia.chipmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.google.ads.AdView;

import java.security.MessageDigest;
import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ChipMasterTest {
    private static ChipMaster launch() {
        // setup() takes the activity through create, start and resume, so the layout is built
        // before the test reads it.
        return Robolectric.buildActivity(ChipMaster.class).setup().get();
    }

    @Test
    @Config(qualifiers = "w768dp-h1024dp-mdpi")
    public void gameAndBannerAreScaledByOneFactorToFitTheDisplay() {
        ChipMaster activity = launch();
        // The content root's first child holds two rows: the game frame sits in the first and the
        // banner in the second.
        LinearLayout full = (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        FrameLayout game = (FrameLayout) ((LinearLayout) full.getChildAt(0)).getChildAt(0);
        AdView banner = (AdView) ((LinearLayout) full.getChildAt(1)).getChildAt(0);
        assertTrue(game.getChildAt(0) instanceof Cocos2dxEditText);
        assertTrue(game.getChildAt(1) instanceof Cocos2dxGLSurfaceView);

        // 1024 / 1138 is smaller than 768 / 640, so it scales both the game and the banner.
        float ratio = 1024f / 1138;
        // 1138 is the game height 960 plus the banner height 178; with a ratio of about 0.8998,
        // 640 gives 575, 960 gives 863 and 178 gives 160, all truncated by the int cast.
        assertEquals((int) (640 * ratio), game.getLayoutParams().width);
        assertEquals((int) (960 * ratio), game.getLayoutParams().height);
        assertEquals((int) (640 * ratio), banner.getLayoutParams().width);
        assertEquals((int) (178 * ratio), banner.getLayoutParams().height);
        // 863 plus 160 is 1023, so the scaled pair fits the 1024-pixel height.
        assertTrue(game.getLayoutParams().height + banner.getLayoutParams().height <= 1024);

        Bitmap background = ((BitmapDrawable) banner.getBackground()).getBitmap();
        assertEquals(64, background.getWidth());
    }

    @Implements(ChipMaster.class)
    public static class BannerBackgroundFails extends ShadowActivity {
        @Implementation
        protected static Bitmap getBitmapFromAsset(Context cont, String strname) {
            throw new IllegalStateException("no banner background");
        }
    }

    @Test
    @Config(shadows = BannerBackgroundFails.class)
    public void gameStartsWithoutTheBannerWhenItCannotBeCreated() {
        ChipMaster activity = launch();
        LinearLayout full = (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((LinearLayout) full.getChildAt(0)).getChildAt(0) instanceof FrameLayout);
        // The game still loads in the first row, and the banner row stays empty instead of startup
        // failing.
        assertEquals(0, ((LinearLayout) full.getChildAt(1)).getChildCount());
    }

    @Test
    public void appVersionIsTheManifestVersionName() {
        // The activity is launched first, and the static version is read only afterwards.
        launch();
        assertEquals("1.0", ChipMaster.getAppVersion());
    }

    @Test
    public void bitmapFromAssetIsNullForAMissingName() {
        ChipMaster activity = launch();
        Bitmap bottom = ChipMaster.getBitmapFromAsset(activity, "bottombg.png");
        assertEquals(18, bottom.getHeight());
        // A missing asset gives null rather than an exception, while an existing one such as
        // bottombg.png loads with its real height of 18.
        assertNull(ChipMaster.getBitmapFromAsset(activity, "missing.png"));
    }

    @Test
    public void keyHashOfEachSignatureIsLoggedAndAFailureOnlyLogged() throws Exception {
        ChipMaster activity = launch();
        byte[] certificate = {1, 2, 3, 4};
        // Installs one known certificate as the package's signature, so the expected hash can be
        // computed from the same bytes.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .signatures = new Signature[] {new Signature(certificate)};
        activity.printAppKeyHashString(activity.getPackageName());
        // Base64.DEFAULT ends the encoding with a newline, and the expected text is built the same
        // way, so the two match exactly.
        String hash = Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate), Base64.DEFAULT);
        assertEquals("Package:com.cyderia.chipmasterKeyHash:" + hash,
                ShadowLog.getLogsForTag("printAppKeyHashString").get(0).msg);

        activity.printAppKeyHashString("no.such.package");
        // A package that does not exist produces a second log entry under the same tag, naming the
        // exception, and no crash.
        assertTrue(ShadowLog.getLogsForTag("printAppKeyHashString").get(1).msg.contains("NameNotFoundException"));
    }

    @Test
    public void savedSessionComesBackInTheRecreatedActivity() {
        // The active session is static, so it is cleared to stop state from other tests leaking
        // in.
        Session.setActiveSession(null);
        ActivityController<ChipMaster> first = Robolectric.buildActivity(ChipMaster.class).setup();
        AccessToken token = AccessToken.createFromExistingAccessToken("saved-token", null, null,
                AccessTokenSource.TEST_USER, Arrays.asList("user_friends"));
        Session.openActiveSessionWithAccessToken(first.get(), token, null);
        Bundle state = new Bundle();
        // State is saved before the activity is destroyed, and the session is cleared afterwards,
        // so only the Bundle can bring the token back.
        first.saveInstanceState(state).pause().stop().destroy();
        Session.setActiveSession(null);

        Robolectric.buildActivity(ChipMaster.class).setup(state);
        assertEquals("saved-token", Session.getActiveSession().getAccessToken());
        assertTrue(Session.getActiveSession().isOpened());
        // Closing and clearing the token also empties its cache, so later tests start without one.
        Session.getActiveSession().closeAndClearTokenInformation();
    }
}
