/*
 * Connects a Cocos2d-x game's native code to the Facebook Android SDK for login, logout, profile
 * and friend lookups, scores, publish permissions, invites and feed stories. Native code calls the
 * static wrappers, which forward to the single instance registered by the public constructor. Most
 * operations move to the UI thread with runOnUiThread, check that the active Session is open, then
 * start a Graph request, a session change or a web dialog. They report back by calling a native
 * on* method inside runOnGLThread. The host activity must forward its lifecycle calls and
 * onActivityResult here, so the session is restored, saved and able to finish login or permission
 * flows. The open WebDialog, its action and its params are kept in fields, so a dialog dismissed
 * by onStop can be rebuilt by onStart.
 */
package com.cyderia.chipmaster;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Works as a process-wide singleton: the public constructor stores itself in _instance, and every
 * static wrapper reaches the SDK through that instance.
 */
public class FacebookProxy {
    /**
     * Tag for every message written by log(), at verbose level.
     */
    private static final String TAG = "chipmasterFacebook";
    private static final String ERROR_FAILED = "Failed";
    private static final String ERROR_SUCCEEDED = "Succeeded";
    private static final String PROFILEPIC_URL_FORMAT = "https://graph.facebook.com/%s/picture";
    /**
     * Null until the public constructor runs. Each later construction replaces it, so getInstance
     * and the static wrappers always use the most recently created proxy.
     */
    private static FacebookProxy _instance = null;

    private String appId;
    private String myId;
    private String myName;
    private int myScore;
    private Session.StatusCallback statusCallback;
    private boolean pendingPublishScore = false;
    private boolean pendingPublishStory = false;
    /**
     * Permissions asked for by RequestPublishPermission and PublishStory. PublishStory posts only
     * when the session already holds both of them.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions",
                                                                  "user_friends");
    /**
     * The web dialog currently on screen, or null. The completion listener sets it back to null,
     * and onStop leaves it set on purpose so onStart knows to rebuild the dialog.
     */
    private WebDialog dialog = null;
    /**
     * Action and params of the current dialog, saved before show() so onStart can build an
     * identical dialog after the activity returns to the foreground.
     */
    private String     dialogAction = null;
    private Bundle     dialogParams = null;


    /**
     * The hosting activity. It supplies both runOnUiThread, for SDK calls and dialogs, and
     * runOnGLThread, for calls back into native code.
     */
    private final Cocos2dxActivity _activity;
    private FacebookProxy() {
        Log.e("facebook", "Do not create without parameter.");
        _activity = null;
    }

    /**
     * Call this from the activity before native code uses any static wrapper, because the wrappers
     * dereference getInstance() and would throw while it is still null.
     */
    public FacebookProxy(Cocos2dxActivity act_) {
        assert act_ != null;
        assert _instance != null;

        log("Created FacebookProxy Instance!!");
        _activity = act_;
        _instance = this;
    }

    public static FacebookProxy getInstance() {
        return _instance;
    }

    /**
     * Call this from the activity's onActivityResult. Login with UI and new-permission requests
     * finish through an activity result, and the active session needs it to move to its next state
     * and fire its status callbacks. If there is no active session, nothing happens.
     */
    public void onActivityResultDelegate(final int requestCode_, final int resultCode_, final Intent data_) {
        assert _activity != null;
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log("requestCode:" + requestCode_ + ", resultCode:" + resultCode_ + ", data:" + data_);
                if (Session.getActiveSession() != null) {
                    Session.getActiveSession().onActivityResult(_activity, requestCode_, resultCode_, data_);
                }
            }
        });
    }

    /**
     * Reads the app id from resources, then restores a session on the UI thread. A session is
     * restored only when none is active and a saved bundle exists. The restored session becomes
     * active, so a later silentLogin can find it already open.
     */
    public void onCreate(final Bundle savedInstanceState_) {
        log("onCreate() ---------------------------------------");
        log(_activity.toString());
        assert _activity == null;

        appId = getFacebookAppId();
        log("appId is " +appId);

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Settings.addLoggingBehavior(LoggingBehavior.APP_EVENTS);

                // If a session is already active, for example after a configuration change that
                // kept the process alive, it is left as it is and nothing is restored.
                Session session = Session.getActiveSession();
                if (session == null) {
                    if (savedInstanceState_ != null) {
                        session = Session.restoreSession(_activity, null, statusCallback, savedInstanceState_);
                        if (session != null) {
                            Session.setActiveSession(session);
                        }
                    }
                }
            }
        });
    }

    /**
     * Reattaches the status callback that onStop detached, then rebuilds any dialog that onStop
     * dismissed. showDialogWithoutNotificationBar creates a fresh WebDialog from the saved action
     * and params.
     */
    public void onStart() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log("onStart() ---------------------------------------");
                assert _activity == null;

                if (Session.getActiveSession() != null) {
                    Session.getActiveSession().addCallback(statusCallback);
                }

                // dialog is still non-null here only when onStop dismissed it with the listener
                // removed. A dialog that completed normally cleared this field in its listener.
                if (dialog != null) {
                    showDialogWithoutNotificationBar(dialogAction, dialogParams);
                }
            }
        });
    }

    /**
     * Detaches the status callback and dismisses any open dialog, while keeping dialog,
     * dialogAction and dialogParams so onStart can show it again.
     */
    public void onStop() {
        log("onStop() ---------------------------------------");
        assert _activity == null;
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Session.getActiveSession() != null) {
                    Session.getActiveSession().removeCallback(statusCallback);
                }

                if (dialog != null) {
                    // dismiss() reports a cancel to the listener, which would clear the saved state.
                    dialog.setOnCompleteListener(null);
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Writes the active session into the activity's state bundle. onCreate reads it back with
     * Session.restoreSession.
     */
    public void onSaveInstanceState(Bundle outState_) {
        log("onSaveInstanceState() ---------------------------------------");
        Session session = Session.getActiveSession();
        if (session != null) {
            Session.saveSession(session, outState_);
        }
    }

    /**
     * The app id comes from the app's string resources. GetAppUsers also uses it as a Graph path.
     */
    public String getFacebookAppId() {
        assert _activity != null;
        return _activity.getString(R.string.app_id);
    }

    /*wrapper for cocos2dx*/
    public static String staticGetFacebookAppId() { return getInstance().getFacebookAppId(); }
    /**
     * Each wrapper forwards to the registered instance and returns at once. Results reach native
     * code later through the matching native callback.
     */
    public static void staticSilentLogin() { getInstance().silentLogin(); }
    public static void staticLogin() { getInstance().Login(); }
    public static void staticLogout() { getInstance().Logout(); }
    public static void staticGetMyDataDetail() { getInstance().GetMyDataDetail(); }
    public static void staticGetAppUsers() { getInstance().GetAppUsers(); }
    public static void staticGetFriendDataDetail() { getInstance().GetFriendDataDetail(); }
    public static void staticGetFriendsData() { getInstance().GetFriendsData(); }
    public static void staticInviteFriend(String fbid_) { getInstance().InviteFriend(fbid_); }
    public static void staticSaveMyScore(String fbid_, int score_) { getInstance().SaveMyScore(fbid_, score_); }
    public static void staticGetScore(String fbid_) { getInstance().GetScore(fbid_); }
    public static void staticCheckPublishPermission() { getInstance().CheckPublishPermission(); }
    public static void staticRequestPublishPermission() { getInstance().RequestPublishPermission(); }
    public static void staticPublishStory() { getInstance().PublishStory(); }

    /**
     * Reports through onSilentLogin without ever showing login UI. If a session is already open,
     * it reports true immediately. Otherwise it tries openActiveSession with UI disabled and
     * reports when the session leaves OPENING, or reports false right away if nothing could be
     * opened.
     */
    public void silentLogin() {
        log("silentLogin() ---------------------------------------");
        assert _activity != null;
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Session session = Session.getActiveSession();
                if (session != null && session.isOpened()) {
                    _activity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            log("FacebookProxy.silentLogin() session exist.");
                            onSilentLogin(true);
                        }
                    });
                } else {
                    session = Session.openActiveSession(_activity, false, new Session.StatusCallback() {
                        @Override public void call(Session session_, SessionState state_, Exception exception_) {
                            log("FacebookProxy.silentLogin() session:" + session_ + ", state:" + state_);
                            // OPENING is an intermediate state. Reporting here would tell native
                            // code false before the open attempt has finished.
                            if (state_.equals(SessionState.OPENING)) {
                                // Still opening; wait for the next state change.
                            } else {
                                // Opening has finished; report whether the session is open.
                                final boolean sessionWasOpened = session_.isOpened();
                                log("FacebookProxy.silentLogin() result is " + sessionWasOpened);
                                _activity.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onSilentLogin(sessionWasOpened);
                                    }
                                });
                            }
                        }
                    });

                    // A null or closed result means the session cannot open without UI, so no open
                    // will follow. Failure is reported directly.
                    if (session == null || session.isClosed()) {
                        _activity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                log("FacebookProxy.silentLogin() try request failed");
                                onSilentLogin(false);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Opens the active session with login UI allowed. The SDK may show its own login screen, whose
     * result comes back through onActivityResultDelegate. Every state except OPENING is reported
     * to onLogin, as true if the session ended up open and false otherwise.
     */
    public void Login() {
        log("Login() ---------------------------------------");
        assert _activity != null;
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Session.openActiveSession(_activity, true, new Session.StatusCallback() {
                    @Override public void call(Session session, SessionState state, Exception exception) {
                        if (state.equals(SessionState.OPENING)) {
                            // Do nothing;
                        } else {
                            final boolean isLogined = session.isOpened();
                            _activity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    onLogin(isLogined);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * onLogout receives true only when a session existed and was not already closed. With no
     * session, or an already closed one, nothing changes and false is reported.
     */
    public void Logout() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log("Logout() ---------------------------------------");
                Session session = Session.getActiveSession();
                // closeAndClearTokenInformation also drops the cached token, so a later
                // silentLogin cannot reopen the session without UI.
                final boolean isLoggedOut = session != null && session.isClosed() == false;
                if (isLoggedOut) {
                    session.closeAndClearTokenInformation();
                }
                _activity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        onLogout(isLoggedOut);
                    }
                });
            }
        });
    }

    /**
     * Fetches the current user's profile, limited to the id and picture fields. On success native
     * code gets the whole response object as a JSON string with an empty message. On a Graph error
     * it gets the SDK's error message and empty data. Without an open session it gets false with
     * both strings empty.
     */
    public void GetMyDataDetail() {
        log("FacebookProxy.GetMyDataDetail() ");
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Session session = Session.getActiveSession();

                if (session != null && session.isOpened()) {
                    // Request user data and pass the results to native code
                    Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

                        @Override
                        public void onCompleted(GraphUser user, Response response) {

                            FacebookRequestError error = response.getError();
                            if (error == null) {
                                final JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();
                                _activity.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onGetMyDataDetail(true, "", graphResponse.toString());
                                    }
                                });
                            } else {
                                _activity.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onGetMyDataDetail(false, error.getErrorMessage(), "");
                                    }
                                });
                            }
                        }

                    });
                    // The fields parameter restricts the response. For example, the JSON holds an
                    // "id" and a "picture" object rather than the full profile.
                    Bundle params = new Bundle();
                    params.putString("fields", "id,picture");
                    request.setParameters(params);
                    request.executeAsync();

                } else {
                    _activity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            onGetMyDataDetail(false, "", "");
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches the user's friends with id, name and picture. It passes the whole response object as
     * JSON, including its "data" array, rather than the parsed GraphUser list the callback
     * receives. The error and no-session cases follow the same pattern as GetMyDataDetail.
     */
    public void GetFriendDataDetail() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log("FacebookProxy.GetFriendDataDetail() ");
                Session session = Session.getActiveSession();

                if (session != null && session.isOpened()) {
                    // Request friends data and pass the results to native code
                    Request friendsRequest = Request.newMyFriendsRequest(session,
                                               new Request.GraphUserListCallback() {
                        @Override
                        public void onCompleted(List<GraphUser> values_, Response response_) {
                            FacebookRequestError error = response_.getError();
                            if (error == null) {
                                final String jsonDatas = response_.getGraphObject().getInnerJSONObject().toString();
                                _activity.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onGetFriendDataDetail(true, "", jsonDatas);
                                    }
                                });
                            } else {
                                _activity.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onGetFriendDataDetail(false, error.getErrorMessage(), "");
                                    }
                                });
                            }
                        }
                    });

                    Bundle params = new Bundle();
                    params.putString("fields", "id,name,picture");
                    friendsRequest.setParameters(params);
                    friendsRequest.executeAsync();
                } else {
                    _activity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            onGetFriendDataDetail(false, "", "");
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads the Graph node named by the app id, asking only for its scores field. Native code
     * receives that node's JSON on success, and the SDK error message or empty strings otherwise.
     */
    public void GetAppUsers() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log("FacebookProxy.GetAppUsers() ");
                Session session = Session.getActiveSession();
                if (session != null && session.isOpened()) {
                    Request appFriendsRequest = Request.newGraphPathRequest(session,
                                                            getFacebookAppId(), new Request.Callback() {
                        @Override
                        public void onCompleted(Response response_) {
                            FacebookRequestError error = response_.getError();
                            if (error == null) {
                                final String jsonDatas = response_.getGraphObject().getInnerJSONObject().toString();
                                _activity.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onGetAppUsers(true, "", jsonDatas);
                                    }
                                });
                            } else {
                                _activity.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onGetAppUsers(false, error.getErrorMessage(), "");
                                    }
                                });
                            }
                        }
                    });

                    Bundle params = new Bundle();
                    params.putString("fields", "scores");
                    appFriendsRequest.setParameters(params);
                    appFriendsRequest.executeAsync();
                } else {
                    _activity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            onGetAppUsers(false, "", "");
                        }
                    });
                }
            }
        });
    }

    /**
     * Unlike most methods, this runs on the calling thread with no runOnUiThread hop. It reports
     * through GetFriendsCallBack directly from the request callback, not via runOnGLThread. With
     * no open session, no callback is made at all.
     */
    public void GetFriendsData() {
        log("FacebookProxy.GetFriendsData()");
        final Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            Request friendsRequest = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
                @Override
                public void onCompleted(List<GraphUser> users, Response response) {
                    FacebookRequestError error = response.getError();
                    if (error != null) {
                        log("Receive friends data failed.");
                        GetFriendsCallBack(false, error.toString(), "");
                    } else if (session == Session.getActiveSession()) {
                        final JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();
                        log(graphResponse.toString());
                        GetFriendsCallBack(true, "Succeeded", graphResponse.toString());
                    }
                }
            });
            Bundle params = new Bundle();
            params.putString("fields", "name,id");
            friendsRequest.setParameters(params);
            friendsRequest.executeAsync();
        }
    }

    /**
     * Sends an app request through the apprequests web dialog. The result is reported to
     * onInviteFriend by the dialog's listener, with the dialog's returned values encoded by
     * encodeBundle. Only the no-session case reports directly, with empty strings.
     */
    public void InviteFriend(final String fbid_){
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log("FacebookProxy.InviteFriend() to :" + fbid_);

                Session session = Session.getActiveSession();
                if (session == null || !session.isOpened()) {
                    // No open session; report failure.
                    _activity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            onInviteFriend(false, "", "");
                        }
                    });
                    return;
                }

                Bundle params = new Bundle();
                // frictionless set to "1" asks the dialog to skip confirmation for friends who
                // were already sent requests this way.
                params.putString("frictionless", "1");
                params.putString("message", "Will you play with me?");
                // An empty id leaves out "to", so the dialog lets the user pick recipients. A
                // non-empty id sends the request to that one user.
                if (fbid_.compareTo("") != 0) {
                    params.putString("to", fbid_);
                }

                showDialogWithoutNotificationBar("apprequests", params);
            }
        });
    }

    /**
     * Posts the score to the "{id}/scores" Graph path. For example, myId_ "42" with score_ 1200
     * posts score=1200 to "42/scores". onSaveMyScore receives true only when the response has no
     * error, and false when there is no open session.
     */
    public void SaveMyScore(final String myId_, final int score_) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log("SaveMyScore() ---------------------------------------");
                final Session session = Session.getActiveSession();
                if (session == null || !session.isOpened()) {
                    _activity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            onSaveMyScore(false);
                        }
                    });
                    return;
                }

                Bundle params = new Bundle();
                // %d renders the int as plain decimal, so 1200 is sent as the string "1200".
                params.putString("score", String.format("%d", score_));
                Request request = new Request(session,
                                              String.format("%s/scores", myId_),
                                              params,
                                              HttpMethod.POST,
                                              new Request.Callback() {
                    @Override
                    public void onCompleted(Response response_) {
                        FacebookRequestError error = response_.getError();
                        final boolean isSucceeded = (error == null && response_ != null);
                        if (!isSucceeded) {
                            log("[SAVESCORE ERROR]" + error.toString());
                        }

                        _activity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                onSaveMyScore(isSucceeded);
                            }
                        });
                    }
                });
                request.executeAsync();
            }
        });
    }

    /**
     * Reads "{id}/scores" with a GET and no parameters. On success native code receives the raw
     * response JSON. Failure and the no-session case both pass empty strings, so native code
     * cannot tell them apart by message.
     */
    public void GetScore(final String fbid_) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log("GetScore() ---------------------------------------");
                final Session session = Session.getActiveSession();
                if (session == null || !session.isOpened()) {
                    _activity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            onGetScore(false, "", "");
                        }
                    });
                    return;
                }

                Request request = new Request(session,
                                              String.format("%s/scores", fbid_),
                                              new Bundle(),
                                              HttpMethod.GET,
                                              new Request.Callback() {
                    @Override
                    public void onCompleted(Response response_) {
                      FacebookRequestError error = response_.getError();
                      if (error != null) {
                          log("[GETSCORE ERROR]" + error.toString());
                          _activity.runOnGLThread(new Runnable() {
                              @Override
                              public void run() {
                                  onGetScore(false, "", "");
                              }
                          });
                      } else {
                          final String json = response_.getGraphObject().getInnerJSONObject().toString();
                          log("[GETSCORE SUCCEEDED]" + json);
                          _activity.runOnGLThread(new Runnable() {
                              @Override
                              public void run() {
                                  onGetScore(true, "", json);
                              }
                          });
                      }
                    }
                });
                request.executeAsync();
            }
        });
    }

    /**
     * Asks Graph for me/permissions and reports whether publishing is granted. Only the first
     * element of the response's data array is inspected, and the result is true only when its
     * publish_actions value is 1. For example, data [{"publish_actions":1,"user_friends":1}] gives
     * true. A missing key gives 0 through optInt and so false, as does an error or any missing
     * level.
     */
    public void CheckPublishPermission() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log("GetScore() ---------------------------------------");
                final Session session = Session.getActiveSession();
                if (session == null || !session.isOpened()) {
                    _activity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            onCheckPublishPermission(false);
                        }
                    });
                    return;
                }

                Request request = Request.newGraphPathRequest(session, "me/permissions", new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        // result starts false, so every null or error branch below falls through
                        // to a false report without setting it again.
                        boolean result = false;
                        if (response != null && response.getError() == null) {
                            GraphObject graphObj = response.getGraphObject();
                            if (graphObj != null) {
                                JSONObject graphResponse = graphObj.getInnerJSONObject();
                                if(graphResponse != null) {
                                    JSONArray data = graphResponse.optJSONArray("data");
                                    if(data != null) {
                                        JSONObject obj = data.optJSONObject(0);

                                        if(obj != null) {
                                            if(1 == obj.optInt("publish_actions")) {
                                                result = true;
                                            } else {
                                                result = false;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        final boolean _canPublish = result;
                        _activity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                onCheckPublishPermission(_canPublish);
                            }
                        });
                    }
                });
                request.executeAsync();
            }
        });
    }

    /**
     * Asks for the publish permissions in PERMISSIONS on the open session. The SDK may show UI and
     * finish through onActivityResultDelegate. onRequestPublishPermission gets true only when
     * there is no exception, the session is open in OPENED or OPENED_TOKEN_UPDATED, and
     * publish_actions is among the granted permissions.
     */
    public void RequestPublishPermission() {
        _activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                log("RequestPublishPermission() ---------------------------------------");
                Session session = Session.getActiveSession();
                if (session == null || !session.isOpened()) {
                    _activity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            onRequestPublishPermission(false);
                        }
                    });
                    return;
                }

                Session.NewPermissionsRequest req = new Session.NewPermissionsRequest(_activity, PERMISSIONS);
                req.setCallback(new Session.StatusCallback() {
                    @Override
                    public void call(Session session_, SessionState state_, Exception exception_) {
                        boolean result = false;
                        if (exception_ != null) {
                            exception_.printStackTrace();
                        } else if (session_ != null && session_.isOpened()) {
                            // OPENED_TOKEN_UPDATED is the state the session normally reaches after
                            // new permissions are granted. The explicit permission check still
                            // reports false if the user declined publish_actions.
                            if((state_.equals(SessionState.OPENED) || state_.equals(SessionState.OPENED_TOKEN_UPDATED))
                                && session_.getPermissions().contains("publish_actions")) {
                                // Token Update succeeded
                                result = true;
                            } else {
                                result = false;
                            }
                        }
                        final boolean _canPublish = result;
                        _activity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                onRequestPublishPermission(_canPublish);
                            }
                        });
                    }
                });

                session.requestNewPublishPermissions(req);
            }
        });
    }

    /**
     * Runs on the calling thread. If either permission in PERMISSIONS is missing, it starts a
     * permission request and returns without posting, so the caller must call again once
     * permission is granted. Otherwise it posts a fixed story to me/feed and reports through
     * PublishCallBack. With no active session nothing is reported.
     */
    public void PublishStory() {
        log("PublishStory() ---------------------------------------");

        Session session = Session.getActiveSession();
        if (session != null) {
            // Check for publish permissions
            List<String> permissions = session.getPermissions();
            if (!isSubsetOf(PERMISSIONS, permissions)) {
                pendingPublishStory = true;
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(_activity, PERMISSIONS);
                session.requestNewPublishPermissions(newPermissionsRequest);
            } else {
                Bundle postParams = new Bundle();
                postParams.putString("name", "ChipMaster");
                postParams.putString("caption", "ChipMaster");
                postParams.putString("description", "Be a Chip Master and Win!");
                postParams.putString("link", "https://app.example/game");
                postParams.putString("picture", "https://cdn.example/story.png");

                Request.Callback callback= new Request.Callback() {
                    public void onCompleted(Response response) {
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            PublishCallBack(false, error.toString());
                        } else {
                            PublishCallBack(true, "Succeeded");
                        }
                    }
                };

                Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);
                // RequestAsyncTask runs the POST off the calling thread, and the callback runs
                // once the task completes.
                RequestAsyncTask task = new RequestAsyncTask(request);
                task.execute();
            }
        }
    }

    private String encodeBundle(Bundle bundle)
    {
        String result;

        if ((bundle != null) && (!bundle.isEmpty())) {
            String key;
            result = "fbconnect://success?";
            Iterator<String> keys = bundle.keySet().iterator();
            while (keys.hasNext()) {
                key = keys.next();
                String val = bundle.getString(key);
    
                key = URLEncoder.encode(key);
                val = URLEncoder.encode(val);
    
                // No separator is added before the first pair, because the string still ends with
                // "?" at that point. Each later pair gets a leading '&'.
                if (!result.endsWith("?")) {
                    result = result + '&';
                }
                result = result + key + '=' + val;
            }
        } else {
            result = "fbconnect://cancel";
        }

        return result;
    }

    /**
     * Builds and shows a full-screen WebDialog for the given action. Its listener reports every
     * completion through onInviteFriend, whatever the action, and clears the saved dialog state.
     * Calling this again replaces the dialog field with the new dialog.
     */
    private void showDialogWithoutNotificationBar(String action_, Bundle params_) {
        log("showDialogWithoutNotificationBar() ---------------------------------------");

        dialog = (new WebDialog.Builder(_activity, Session.getActiveSession(),
                                        action_, params_))
                                        .setOnCompleteListener(new WebDialog.OnCompleteListener() {
            @Override
            public void onComplete(Bundle values_, FacebookException error_) {
                // Success means only that no exception was delivered. Any error, including the
                // cancel reported when the dialog is dismissed, gives false, with the data still
                // encoded from values_.
                final boolean isPublished = (error_ == null);
                if (error_ != null) {
                    error_.printStackTrace();
                }
                final String url = encodeBundle(values_);
                _activity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        onInviteFriend(isPublished, "", url);
                    }
                });
                // Clearing these fields after completion keeps onStart from showing a finished
                // dialog again.
                dialog = null;
                dialogAction = null;
                dialogParams = null;
            }
        }).build();

        // FLAG_FULLSCREEN hides the status bar while the dialog is up, matching the game's
        // full-screen activity.
        Window dialog_window = dialog.getWindow();
        dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                               WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The action and params are stored before show(), so they are in place even if the
        // activity stops while the dialog is open.
        dialogAction = action_;
        dialogParams = params_;
        dialog.show();
    }

    /**
     * Returns true when every element of subset appears in superset, so an empty subset always
     * gives true. For example, {"publish_actions","user_friends"} checked against ["user_friends"]
     * gives false because publish_actions is missing.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes a verbose-level message under TAG.
     */
    public void log(String log_) {
      Log.v(TAG, log_);
    }

    /*call back*/
    public native void PublishCallBack(boolean success, String errMsg);
    /**
     * Implemented in native code. GetFriendsData and PublishStory call GetFriendsCallBack and
     * PublishCallBack directly on whichever thread finished the request, without routing through
     * the GL thread.
     */
    public native void GetFriendsCallBack(boolean success, String errMsg, String data);
    public native void LoginCallBack(boolean success, String userid, String name, String accesstokenstring, String expirationstring);
    public native void LogoutCallBack(boolean success, String errMsg);
    public native void InviteCallBack(boolean success, String errMsg);
    public native void SaveScoreCallBack(boolean success, String errMsg);
    public native void GetScoreCallBack(boolean success, String errMsg, String data);

    /**
     * Implemented in native code. Every call to one of these in this class is wrapped in
     * runOnGLThread, so native code always receives these results on the game's GL thread.
     */
    public native void onSilentLogin(boolean success);
    public native void onLogin(boolean success);
    public native void onLogout(boolean success);
    public native void onGetMyDataDetail(boolean success, String message, String data);
    public native void onGetAppUsers(boolean success, String message, String data);
    public native void onGetFriendDataDetail(boolean success, String message, String data);
    public native void onInviteFriend(boolean success, String message, String data);
    public native void onSaveMyScore(boolean success);
    public native void onGetScore(boolean success, String message, String data);
    public native void onCheckPublishPermission(boolean success);
    public native void onRequestPublishPermission(boolean success);
}
