/*
 * Drives a phone-number binding flow for a game account, with an on-screen numeric keypad suited
 * to remote-control focus. The keypad's OK key sends the typed number to the game API's
 * "game/register" endpoint, then sends the verification code the same way. Each reply is posted
 * back to the UI thread, where it updates the integer step and chooses which overlay layout is
 * visible. A conflicting account is resolved by a force bind or by logging in again with the
 * stored conflict data. setup must run before any button is pressed, because the dialog and gameId
 * it stores are used by every handler.
 */
package com.seltatro.rtvsdk.rtvgame.account;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltatro.rtvsdk.rtvgame.R;
import com.seltatro.rtvsdk.rtvgame.RTVModuleImpl;
import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.ToastException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The overlay layouts share one screen and are switched only through setVisibility, so each
 * transition must hide the old panel as well as show the new one.
 */
public class AccountAuthMobileUI extends RelativeLayout {

    private static final String TAG = AccountAuthMobileUI.class.getSimpleName();
    /**
     * Cast to Activity in doRefresh and showToast, so this view only works when inflated with an
     * Activity context.
     */
    private Context context;
    /**
     * Stays null until setup runs; the cancel, result and success paths all call into it.
     */
    private AccountDialogTV dialog;
    private TextView keyText, valueText, hintText, errorText;
    private RecyclerView recyclerView;
    /**
     * lastVerification holds the code sent by commitVerification, which commitForceBind sends
     * again as its verifycode.
     */
    private String gameId, channel, lastVerification;
    private TextView exchangeText, resultText;
    private Button exchangeOK, exchangeCancel, resultOK,
            exchangeConflictBind, exchangeConflictMobile, exchangeConflictCancel;
    private RelativeLayout numLay, exchangeLay, resultLay, exchangeConflictLay, progressLay;
    /**
     * Handed to dialog.done when the result OK button is pressed. It is the account identifier on
     * success and null after a failed request.
     */
    private Object lastRet;
    /**
     * The "replace" object from a verification reply, later read by commitExchange for its uuid or
     * auth fields.
     */
    private JSONObject exchange;
    private ImageView step1Image, step2Image, step3Image;
    // 1: phone number entry, 2: code entry, 3: account conflict, 4: success, 5: failure
    private int step;

    public AccountAuthMobileUI(Context context) {
        super(context);
        init(context);
    }

    public AccountAuthMobileUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Inflating with this as the root attaches the layout to this view, which lets the
     * findViewById calls below find the child widgets. Every click listener checks step, so the
     * flow begins in the number-entry state.
     */
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dialog_account_mobile, this);
        this.context = context;
        step1Image = (ImageView) findViewById(R.id.account_step1);
        step2Image = (ImageView) findViewById(R.id.account_step2);
        step3Image = (ImageView) findViewById(R.id.account_step3);
        step = 1;
        numLay = (RelativeLayout) findViewById(R.id.account_num_lay);
        exchangeLay = (RelativeLayout) findViewById(R.id.account_exchange_lay);
        exchangeConflictLay = (RelativeLayout) findViewById(R.id.account_exchange_conflict_lay);
        progressLay = (RelativeLayout) findViewById(R.id.account_progress_lay);
        resultLay = (RelativeLayout) findViewById(R.id.account_result_lay);
        keyText = (TextView) findViewById(R.id.account_key);
        valueText = (TextView) findViewById(R.id.account_value);
        hintText = (TextView) findViewById(R.id.account_hint);
        errorText = (TextView) findViewById(R.id.account_error);
        recyclerView = (RecyclerView) findViewById(R.id.account_grid);
        exchangeText = (TextView) findViewById(R.id.account_exchange);
        resultText = (TextView) findViewById(R.id.account_result);
        exchangeOK = (Button) findViewById(R.id.account_exchange_ok);
        exchangeCancel = (Button) findViewById(R.id.account_exchange_cancel);
        exchangeConflictBind = (Button) findViewById(R.id.account_exchange_conflict_bind);
        exchangeConflictCancel = (Button) findViewById(R.id.account_exchange_conflict_cancel);
        exchangeConflictMobile = (Button) findViewById(R.id.account_exchange_conflict_mobile);
        resultOK = (Button) findViewById(R.id.account_result_ok);
        exchangeConflictBind.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Presses are ignored unless verification has reported a conflicting account (step
                // 3).
                if (step == 3) {
                    exchangeConflictLay.setVisibility(INVISIBLE);
                    progressLay.setVisibility(VISIBLE);
                    // Binds using the verification code saved in lastVerification.
                    commitForceBind(new Callback() {

                        @Override
                        public <T> void done(final T ret, final Exception e) {
                            // The API callback may arrive off the main thread, so all view changes
                            // are posted to this view's UI thread.
                            post(new Runnable() {

                                @Override
                                public void run() {
                                    Log.d(TAG, "commitForceBind: " + ret);
                                    progressLay.setVisibility(INVISIBLE);
                                    resultLay.setVisibility(VISIBLE);
                                    // On an exception the message comes from a ToastException when
                                    // there is one, else a generic message is shown, and step
                                    // becomes 5.
                                    if (e != null) {
                                        if (e instanceof ToastException) {
                                            showToast(((ToastException) e).getToast());
                                        } else {
                                            showToast("未知错误，请稍后重试");
                                        }
                                        step = 5;
                                        exchangeText.setText("登陆失败，点击确认返回游戏");
                                    } else if ("false".equals("" + ret)) {
                                        exchangeText.setText("登陆失败，点击确认返回游戏");
                                    } else {
                                        step = 4;
                                        exchangeText.setText("登陆成功，点击确认返回游戏");
                                        // Asks the owning dialog to refresh its shown account data
                                        // after a successful bind.
                                        dialog.updateInfo();
                                    }
                                    // Set in every branch, so a failure leaves a null or false
                                    // value for the result OK button to report.
                                    lastRet = ret;
                                    resultOK.requestFocus();
                                }
                            });
                        }
                    });
                }
            }
        });
        // Shared by exchangeConflictMobile and exchangeOK. Both log in again with the conflicting
        // account that was stored in exchange.
        OnClickListener exchangeListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (step == 3) {
                    // Both conflict panels are hidden, because either of them may be the one on
                    // screen when this runs.
                    exchangeLay.setVisibility(INVISIBLE);
                    exchangeConflictLay.setVisibility(INVISIBLE);
                    progressLay.setVisibility(VISIBLE);
                    // commitExchange only calls back when exchange holds a uuid or an auth key.
                    commitExchange(new Callback() {

                        @Override
                        public <T> void done(final T ret, final Exception e) {
                            post(new Runnable() {

                                @Override
                                public void run() {
                                    Log.d(TAG, "commitExchange: " + ret);
                                    progressLay.setVisibility(INVISIBLE);
                                    resultLay.setVisibility(VISIBLE);
                                    if (e != null) {
                                        if (e instanceof ToastException) {
                                            showToast(((ToastException) e).getToast());
                                        } else {
                                            showToast("未知错误，请稍后重试");
                                        }
                                        step = 5;
                                        exchangeText.setText("登陆失败，点击确认返回游戏");
                                    } else if ("false".equals("" + ret)) {
                                        exchangeText.setText("登陆失败，点击确认返回游戏");
                                    } else {
                                        step = 4;
                                        exchangeText.setText("登陆成功，点击确认返回游戏");
                                        dialog.updateInfo();
                                    }
                                    lastRet = ret;
                                    resultOK.requestFocus();
                                }
                            });
                        }
                    });
                }
            }
        };
        exchangeConflictMobile.setOnClickListener(exchangeListener);
        exchangeOK.setOnClickListener(exchangeListener);
        exchangeConflictCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both cancel buttons leave the flow through the dialog without a result.
                dialog.cancel();
            }
        });
        exchangeCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        resultOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reports the outcome of the last completed request to the dialog.
                dialog.done(lastRet, null);
            }
        });
        initGrid();
    }

    private ArrayList<String> arrayList;
    private NumpadAdapter adapter;

    /**
     * Twelve labels in three columns give four rows: digits 1 to 9, then delete, 0 and OK. The
     * delete key is at adapter position 9, which is why other methods relabel child 9.
     */
    private void initGrid() {
        arrayList = new ArrayList<>();
        arrayList.add("1");
        arrayList.add("2");
        arrayList.add("3");
        arrayList.add("4");
        arrayList.add("5");
        arrayList.add("6");
        arrayList.add("7");
        arrayList.add("8");
        arrayList.add("9");
        arrayList.add(context.getString(R.string.text_delete));
        arrayList.add("0");
        arrayList.add(context.getString(R.string.text_ok));
        adapter = new NumpadAdapter();
        // Span count 3 sets the keypad width.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        recyclerView.setAdapter(adapter);
        // Posts the first bind to the UI thread; the first key then takes focus in
        // onBindViewHolder.
        adapter.doRefresh();
    }

    class NumpadAdapter extends RecyclerView.Adapter<NumpadAdapter.NumpadViewHolder> {

        /**
         * Goes through runOnUiThread, so it may be called from any thread.
         */
        public void doRefresh() {
            ((Activity) context).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    notifyDataSetChanged();
                    recyclerView.invalidate();
                }
            });
        }

        @Override
        public NumpadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new NumpadViewHolder(LayoutInflater.from(context).inflate(R.layout.dialog_account_item, parent, false));
        }

        @Override
        public void onBindViewHolder(NumpadViewHolder holder, int position) {
            // The label doubles as the key's identity. The click handler compares it with the
            // delete and OK strings and treats any other label as a digit.
            holder.btn.setText(arrayList.get(position));
            holder.btn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Button btn = (Button) v;
                    if (context.getString(R.string.text_delete).equals(btn.getText())) {
                        String value = valueText.getText().toString();
                        // Delete does nothing on an empty value. When the last character is
                        // removed, the hint for the current step comes back.
                        if (value.length() > 0) {
                            valueText.setText(value.substring(0, value.length() - 1));
                            if (TextUtils.isEmpty(valueText.getText())) {
                                hintText.setText(step == 1 ? "请输入您的手机号码" : "请输入您收到的验证码");
                            }
                        }
                    } else if (context.getString(R.string.text_ok).equals(btn.getText())) {
                        if (step == 1) {
                            // Created lazily and static, so the resend delay is shared by every
                            // instance for the life of the process.
                            if (phoneMap == null) {
                                phoneMap = new HashMap<>();
                            }
                            final String phoneNumber = valueText.getText().toString();
                            // A number that has not been seen before gets deadline 0, which gives
                            // a large negative remain, so its first request always goes out.
                            if (!phoneMap.containsKey(phoneNumber)) {
                                phoneMap.put(phoneNumber, 0L);
                            }
                            // Seconds until the stored deadline, using integer division. Example:
                            // a request at time T stores T+60000, and a press at T+15000 gives
                            // 45000/1000 = 45. At T+60500 it gives -500/1000 = 0, which still
                            // blocks.
                            final long remain = (phoneMap.get(phoneNumber) - System.currentTimeMillis()) / 1000;
                            if (remain < 0) {
                                // The new deadline is stored before the request is sent, so
                                // repeated presses are throttled even when the request fails.
                                phoneMap.put(phoneNumber, System.currentTimeMillis() + 60000L);
                                commitPhoneNumber(phoneNumber, new Callback() {

                                    @Override
                                    public <T> void done(final T ret, final Exception e) {
                                        post(new Runnable() {

                                            @Override
                                            public void run() {
                                                if (e != null) {
                                                    if (e instanceof ToastException) {
                                                        showToast(((ToastException) e).getToast());
                                                    } else {
                                                        showToast("未知错误，请稍后重试");
                                                    }
                                                    // The error text is shown for request errors and
                                                    // throttled presses, and is hidden again on success
                                                    // or on going back.
                                                    errorText.setVisibility(VISIBLE);
                                                } else if ("false".equals("" + ret)) {
                                                    // A result other than "done" only logs, and the user
                                                    // stays on number entry.
                                                    Log.d(TAG, "commitPhoneNumber: false");
                                                } else if ("true".equals("" + ret)) {
                                                    // Switches the shared labels and value field to code
                                                    // entry and moves the step indicator on.
                                                    step = 2;
                                                    keyText.setText("验  证  码：");
                                                    hintText.setText("请输入您收到的验证码");
                                                    valueText.setText("");
                                                    ((NumpadViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(9))).btn.setText(context.getString(R.string.text_delete));
                                                    ((NumpadViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(0))).btn.requestFocus();
                                                    errorText.setVisibility(INVISIBLE);
                                                    step1Image.setImageResource(R.drawable.dialog_account_step1_off);
                                                    step2Image.setImageResource(R.drawable.dialog_account_step2_on);
                                                }
                                            }
                                        });
                                    }
                                });
                            } else {
                                showToast("请在" + remain + "秒后重试");
                                errorText.setVisibility(VISIBLE);
                            }
                        } else if (step == 2) {
                            // Sends whatever digits were typed as the verification code. The key
                            // does nothing in steps 3 to 5.
                            commitVerification(valueText.getText().toString(), new Callback() {
                                @Override
                                public <T> void done(final T ret, final Exception e) {
                                    post(new Runnable() {

                                        @Override
                                        public void run() {
                                            // The keypad panel is hidden before the reply's type
                                            // is checked, so it is gone in each outcome.
                                            numLay.setVisibility(INVISIBLE);
                                            // The type of ret comes before the exception: a String
                                            // is the identifier from commitVerification, and a
                                            // JSONObject is the conflicting account.
                                            if (ret instanceof String) {
                                                step = 4;
                                                lastRet = ret;
                                                step2Image.setImageResource(R.drawable.dialog_account_step2_off);
                                                step3Image.setImageResource(R.drawable.dialog_account_step3_on);
                                                exchangeText.setText("登陆成功，点击确认返回游戏");
                                                resultLay.setVisibility(VISIBLE);
                                                resultOK.requestFocus();
                                            } else if (ret instanceof JSONObject) {
                                                step = 3;
                                                step2Image.setImageResource(R.drawable.dialog_account_step2_off);
                                                step3Image.setImageResource(R.drawable.dialog_account_step3_on);
                                                // Visitors get the conflict panel, which also offers
                                                // the force bind. Other users get only the exchange
                                                // confirm and cancel pair.
                                                if (!RTVModuleImpl.getInstance().getGameApi().isVisitor()) {
                                                    exchangeLay.setVisibility(VISIBLE);
                                                    exchangeOK.requestFocus();
                                                } else {
                                                    exchangeConflictLay.setVisibility(VISIBLE);
                                                    exchangeConflictCancel.requestFocus();
                                                }
                                            } else if (e != null) {
                                                step = 5;
                                                exchangeText.setText("登陆失败，点击确认返回游戏");
                                                resultLay.setVisibility(VISIBLE);
                                                if (e instanceof ToastException) {
                                                    showToast(((ToastException) e).getToast());
                                                } else {
                                                    // Errors that are not ToastException end the dialog
                                                    // at once with the exception.
                                                    dialog.done(null, e);
                                                }
                                                resultOK.requestFocus();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    } else {
                        // Only digit labels reach this point, so parseInt gets a single character
                        // from 0 to 9.
                        onPressNum(Integer.parseInt(btn.getText().toString()));
                    }
                }
            });
            // Gives the first key focus so a remote control can start on the keypad.
            if (position == 0) {
                holder.btn.requestFocus();
            }
        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }


        class NumpadViewHolder extends RecyclerView.ViewHolder {

            Button btn;

            public NumpadViewHolder(View view) {
                super(view);
                btn = (Button) view.findViewById(R.id.account_item_btn);
            }
        }
    }

    /**
     * The callback argument is not stored; results leave through dialog.done instead.
     */
    void setup(AccountDialogTV dialog, String gameId, String channel, Callback callback) {
        this.dialog = dialog;
        this.gameId = gameId;
        this.channel = channel;
    }

    /**
     * Returns true when it handled the back press itself, which happens only from code entry back
     * to number entry. In every other step it returns false so the caller handles back.
     */
    boolean onBack() {
        if (step == 2) {
            step = 1;
            keyText.setText("手机号码：");
            hintText.setText("请输入您的手机号码");
            valueText.setText("");
            ((NumpadAdapter.NumpadViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(9))).btn.setText(context.getString(R.string.text_delete));
            errorText.setVisibility(INVISIBLE);
            step1Image.setImageResource(R.drawable.dialog_account_step1_on);
            step2Image.setImageResource(R.drawable.dialog_account_step2_off);
            return true;
        }
        return false;
    }

    /**
     * Appends the digit with no length limit and clears the hint so that it does not overlap the
     * typed value.
     */
    void onPressNum(int num) {
        hintText.setText("");
        valueText.setText(valueText.getText().toString() + num);
        ((NumpadAdapter.NumpadViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(9))).btn.setText(context.getString(R.string.text_delete));
    }

    // Earliest time in ms at which a code may be requested again, per phone number
    private static HashMap<String, Long> phoneMap;

    /**
     * Reports true only when the JSON result is "done", and false for another result. A String
     * reply becomes a ToastException, and a failed request passes its exception on.
     */
    private void commitPhoneNumber(String phoneNumber, final Callback callback) {
        // Requests a verification code for the given number through the shared registration
        // endpoint.
        Map<String, String> params = new HashMap<>();
        params.put("option", "mobile");
        params.put("mobile", phoneNumber);
        RTVModuleImpl.getInstance().getGameApi().game(gameId, "game/register", params, new Callback() {

            @Override
            public <T> void done(T ret, Exception e) {
                if (ret instanceof JSONObject) {
                    String result = ((JSONObject) ret).optString("result");
                    if ("done".equals(result)) {
                        callback.done(true, null);
                    } else {
                        callback.done(false, null);
                    }
                } else if (ret instanceof String) {
                    callback.done(null, new ToastException((String) ret));
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * A reply with "identifier" completes registration and passes the identifier on. A reply with
     * "replace" stores the conflicting account for commitExchange. With neither key, the callback
     * is not invoked. A failed request passes its exception on.
     */
    private void commitVerification(String verification, final Callback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("option", "mobileverify");
        params.put("verifycode", verification);
        // Saved before the request is sent, so a later force bind reuses this exact code.
        lastVerification = verification;
        RTVModuleImpl.getInstance().getGameApi().game(gameId, "game/register", params, new Callback() {

            @Override
            public <T> void done(T ret, Exception e) {
                if (ret instanceof JSONObject) {
                    JSONObject json = (JSONObject) ret;
                    if (json.has("identifier")) {
                        String identifier = json.optString("identifier");
                        // The new identifier is registered with the game API before the UI is told
                        // of the result.
                        RTVModuleImpl.getInstance().getGameApi().registerDone(identifier, false);
                        callback.done(identifier, null);
                    } else if (json.has("replace")) {
                        // Stored on the instance so a later commitExchange can read it once the
                        // user chooses to switch accounts.
                        exchange = json.optJSONObject("replace");
                        callback.done(exchange, null);
                    }
                } else if (ret instanceof String) {
                    callback.done(null, new ToastException((String) ret));
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Reports a reply carrying "identifier" after registerDone. A String reply becomes a
     * ToastException; a reply without "identifier" or a failed request is reported as an error.
     */
    private void commitForceBind(final Callback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("option", "forcebind");
        // Sends the code saved by the last commitVerification call.
        params.put("verifycode", lastVerification);
        RTVModuleImpl.getInstance().getGameApi().game(gameId, "game/register", params, new Callback() {

            @Override
            public <T> void done(T ret, Exception e) {
                if (ret instanceof JSONObject) {
                    JSONObject json = (JSONObject) ret;
                    if (json.has("identifier")) {
                        String identifier = json.optString("identifier");
                        RTVModuleImpl.getInstance().getGameApi().registerDone(identifier, false);
                        callback.done(identifier, null);
                    } else {
                        // A plain RuntimeException rather than ToastException, so the UI shows the
                        // generic error message.
                        callback.done(null, new RuntimeException("force bind failed: " + json));
                    }
                } else if (ret instanceof String) {
                    callback.done(null, new ToastException((String) ret));
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Logs in again as the stored conflicting account, passing the caller's callback straight to
     * the API. If exchange is null or holds neither uuid nor auth, no request is made and the
     * callback is never called.
     */
    private void commitExchange(final Callback callback) {
        if (exchange != null) {
            // A uuid takes precedence; auth and authid are only used when no uuid is present.
            if (exchange.has("uuid")) {
                RTVModuleImpl.getInstance().getGameApi().reloginByUuid(context, gameId, channel, exchange.optString("uuid"), callback);
            } else if (exchange.has("auth")) {
                Map<String, String> auth = new HashMap<>();
                auth.put("auth", exchange.optString("auth"));
                auth.put("authid", exchange.optString("authid"));
                RTVModuleImpl.getInstance().getGameApi().reloginByAuth(context, gameId, channel, auth, callback);
            }
        }
    }

    /**
     * Posts through runOnUiThread, so background callbacks can call it directly.
     */
    private void showToast(final String toast) {
        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
            }
        });
    }
}
