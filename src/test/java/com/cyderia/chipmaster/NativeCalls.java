/*
 * Records the game's native callbacks as strings so tests can wait for them and check them. The
 * nested Facebook and Iap classes are Robolectric shadows of FacebookProxy and IAPProxy. Each
 * shadowed callback does not reach native code: it joins its name and arguments with spaces and
 * appends the result to the static calls list through record. A test then calls awaitCall, which
 * keeps running the main looper so posted work executes, until the expected string appears or ten
 * seconds pass.
 */
package com.cyderia.chipmaster;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Plays the native game's side: records each native callback that the proxies make. */
public class NativeCalls {
    /**
     * Shared by every shadow instance. The synchronized record and has reach it under the class
     * lock. Entries keep their arrival order and keep duplicates.
     */
    static final List<String> calls = new ArrayList<>();

    static synchronized void record(String call) {
        calls.add(call);
    }

    /**
     * Matches the whole entry exactly, so a test must give every argument as the shadow formats
     * it, e.g. "onLogin true".
     */
    static synchronized boolean has(String call) {
        return calls.contains(call);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Five hundred rounds of a 20 ms sleep make the ten-second ceiling. The condition is
        // tested before each round, so one that already holds skips the loop.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // This final idle also runs whatever was posted after the condition came true or during
        // the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void awaitCall(String call) throws InterruptedException {
        await(() -> has(call));
        // Lists everything recorded, so a failure shows which callbacks did arrive.
        if (!has(call)) throw new AssertionError("no " + call + " in " + calls);
    }

    @Implements(FacebookProxy.class)
    public static class Facebook {
        /**
         * Arguments are joined by string concatenation, so a null shows as "null":
         * PublishCallBack(false, null) records "PublishCallBack false null".
         */
        @Implementation protected void PublishCallBack(boolean success, String errMsg) { record("PublishCallBack " + success + " " + errMsg); }
        @Implementation protected void GetFriendsCallBack(boolean success, String errMsg, String data) { record("GetFriendsCallBack " + success + " " + errMsg + " " + data); }
        @Implementation protected void onSilentLogin(boolean success) { record("onSilentLogin " + success); }
        @Implementation protected void onLogin(boolean success) { record("onLogin " + success); }
        @Implementation protected void onLogout(boolean success) { record("onLogout " + success); }
        @Implementation protected void onGetMyDataDetail(boolean success, String message, String data) { record("onGetMyDataDetail " + success + " " + message + " " + data); }
        @Implementation protected void onGetAppUsers(boolean success, String message, String data) { record("onGetAppUsers " + success + " " + message + " " + data); }
        @Implementation protected void onGetFriendDataDetail(boolean success, String message, String data) { record("onGetFriendDataDetail " + success + " " + message + " " + data); }
        @Implementation protected void onInviteFriend(boolean success, String message, String data) { record("onInviteFriend " + success + " " + message + " " + data); }
        @Implementation protected void onSaveMyScore(boolean success) { record("onSaveMyScore " + success); }
        @Implementation protected void onGetScore(boolean success, String message, String data) { record("onGetScore " + success + " " + message + " " + data); }
        @Implementation protected void onCheckPublishPermission(boolean success) { record("onCheckPublishPermission " + success); }
        @Implementation protected void onRequestPublishPermission(boolean success) { record("onRequestPublishPermission " + success); }
    }

    @Implements(IAPProxy.class)
    public static class Iap {
        /**
         * The sku comes last, so a purchase of "gold" that fails with "err" records
         * "PurchaseCallBack false err gold".
         */
        @Implementation protected void PurchaseCallBack(boolean isSuccess, String errMsg, String sku) { record("PurchaseCallBack " + isSuccess + " " + errMsg + " " + sku); }
        @Implementation protected void ConsumeCallBack(boolean isSuccess, String errMsg, String sku) { record("ConsumeCallBack " + isSuccess + " " + errMsg + " " + sku); }
    }
}
