/*
 * Fetches a question for an item from the game server, shows it in a dialog and sends the chosen
 * answers back. Server replies are handled on the UI thread through CallbackInUIThread, which
 * needs the querier's context to be an Activity. The caller's callback gets true when the server
 * accepts the answer. It gets false when the dialog is cancelled or the answer is rejected, and an
 * exception when no question comes back or any step throws.
 */
package com.seltatro.rtvsdk.rtvgame;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.CallbackInUIThread;
import com.seltatro.rtvsdk.util.Querier;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RTVQuestion {
    private static final String TAG = RTVQuestion.class.getSimpleName();

    private final RTVGameApi gameApi;

    public RTVQuestion(RTVGameApi gameApi) {
        this.gameApi = gameApi;
    }

    public void showQues(final Querier querier, final Callback callback) {
        try {
            final Context context = (Context)querier.query("context");
            final String item = (String)querier.query("com.seltatro.item");
            final String gameid = (String)querier.query("com.seltatro.gameid");

            Map<String, String> params = new HashMap<String, String>();
            params.put("item", item);
            // If the context is not an Activity this cast throws, and the outer catch passes the
            // error to the callback.
            gameApi.game(gameid, "game/ques", params, new CallbackInUIThread((Activity)context) {
                @Override
                public <T> void doneInUIThread(T ret, Exception e) {
                    try {
                        JSONObject json = (JSONObject)ret;
                        // A reply whose result is not "done" ends with a "no ques" error; a null
                        // reply throws here and is reported by the catch below.
                        if ("done".equals(json.optString("result"))) {
                            QuestionDialog dialog = new QuestionDialog(context, json.optJSONObject("ques"), querier, new Callback() {
                                @Override
                                public <T> void done(T ret, Exception e) {
                                    // The dialog delivers the chosen option indices as an int
                                    // array; for example, {0, 2} is sent as the answer text
                                    // "[0,2]".
                                    int[] options = (int[])ret;

                                    JSONArray optionArray = new JSONArray();
                                    for (int i = 0; i < options.length; i++) {
                                        optionArray.put(options[i]);
                                    }

                                    Map<String, String> params = new HashMap<String, String>();
                                    params.put("item", item);
                                    params.put("answer", optionArray.toString());

                                    gameApi.game(gameid, "game/answer", params, new CallbackInUIThread((Activity)context) {
                                        @Override
                                        public <T> void doneInUIThread(T ret, Exception e) {
                                            // True only when the reply is a JSONObject whose
                                            // result is "done"; any error from the server is
                                            // passed along.
                                            callback.done(ret instanceof JSONObject && "done".equals(((JSONObject) ret).optString("result")), e);
                                        }
                                    });
                                }
                            });
                            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    // canceled without answering
                                    callback.done(false, null);
                                }
                            });
                            dialog.show();
                        } else {
                            // no question available
                            callback.done(null, new RuntimeException("no ques"));
                        }
                    } catch (Exception je) {
                        callback.done(null, je);
                    }
                }
            });
        } catch (Exception e) {
            callback.done(null, e);
        }
    }
}
