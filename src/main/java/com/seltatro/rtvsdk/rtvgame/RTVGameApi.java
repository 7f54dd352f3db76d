/*
 * Client for the game service's HTTP API. login gathers OS, device and package details and posts
 * them with any stored uuid and auth fields to "game/login". On success it keeps the returned
 * uuid, persisted through RTVPrefs, and the session, which every later request then carries.
 * Requests run on a pool of four threads as form-encoded POSTs. A request whose result carries an
 * exception is retried, up to three attempts in all. Replies reach callers as a JSONObject, or as
 * raw text when the body is not JSON.
 */
package com.seltatro.rtvsdk.rtvgame;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.liulishuo.filedownloader.FileDownloader;
import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.utdid.ta.device.UTDevice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class RTVGameApi
{
    private static final String TAG = RTVGameApi.class.getSimpleName();

    private static final String PREFS_UUID = "user_uuid";
    private static final String BASE_API = "https://api.gamevendor.example/";

    /**
     * Shared by all requests and their retries: at most four run at once, and every callback runs
     * on one of these pool threads.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(4);
    private String baseApi;
    /**
     * uuid and session are written from callbacks on pool threads and read on other threads, so
     * volatile makes those writes visible.
     */
    private volatile String uuid;
    private volatile String session;

    /**
     * A proxy is used only when proxyip is non-null and proxyport is non-zero.
     */
    private String proxyip;
    private int proxyport;

    /**
     * Set by login and added to every game() request.
     */
    private String channel;

	private String identifier;
	private String createTime;

	private boolean visitor;

    public RTVGameApi(Context context)
    {
        this(context, BASE_API);
    }

    /**
     * Affects only requests opened after this call. A port of 0 turns the proxy off.
     */
    public void setProxy(String ip, int port)
    {
        proxyip = ip;
        proxyport = port;
    }

    /**
     * Unlike the two-argument constructor, this one does not call FileDownloader.init.
     */
    public RTVGameApi(Context context, String baseApi, String ip, int port)
    {
        SharedPreferences prefs = RTVPrefs.getInstance(context).getPreference();
        if (prefs.contains(PREFS_UUID))
        {
            this.uuid = prefs.getString(PREFS_UUID, null);
        }

        this.baseApi = baseApi;
        this.proxyip = ip;
        this.proxyport = port;
    }

    public RTVGameApi(Context context, String baseApi)
    {

        SharedPreferences prefs = RTVPrefs.getInstance(context).getPreference();
        if (prefs.contains(PREFS_UUID))
        {
            this.uuid = prefs.getString(PREFS_UUID, null);
        }

        this.baseApi = baseApi;

        // RTVAds poster downloads go through FileDownloader, so it is initialised here with the
        // context.
        FileDownloader.init(context);

    }

    /**
     * A null uuid removes the stored key. commit() writes synchronously, so the new value is on
     * disk before this returns.
     */
    void updateUuid(Context context, String uuid)
    {
        this.uuid = uuid;

        SharedPreferences prefs = RTVPrefs.getInstance(context).getPreference();
        SharedPreferences.Editor editor = prefs.edit();
        if (this.uuid != null)
        {
            editor.putString(PREFS_UUID, this.uuid);
        }
        else
        {
            editor.remove(PREFS_UUID);
        }
        editor.commit();
    }

    //session处理
    public void login(final Context context, final String game, final String channel, final Map<String, String> auth, final Callback callback)
    {
        // Builds the login request and handles its reply. The callback gets the "additional"
        // object on success, false with an exception on a bad reply, and null with a
        // SessionException when the server rejects the session or user.
        try
        {
            //build
            JSONObject version = new JSONObject();
            version.put("release", Build.VERSION.RELEASE);
            version.put("codename", Build.VERSION.CODENAME);
            version.put("sdk", Build.VERSION.SDK_INT);

            //game
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);

            JSONObject gamepack = new JSONObject();
            gamepack.put("version", pi.versionName);
            gamepack.put("versioncode", pi.versionCode);
            gamepack.put("package", pi.packageName);

            // Install and update times are sent as US-locale text: day of week, day/month/year,
            // time and zone.
            gamepack.put("firstinstall", formatDate(pi.firstInstallTime));
            gamepack.put("lastupdate", formatDate(pi.lastUpdateTime));

            gamepack.put("installlocation", pi.installLocation);

            JSONObject buildjson = new JSONObject();

            buildjson.put("device", Build.DEVICE);
            buildjson.put("brand", Build.BRAND);
            buildjson.put("host", Build.HOST);
            // Manufacturer and fingerprint are URL-encoded here and encoded again when the form
            // body is built, so they travel double-encoded.
            buildjson.put("manufacturer", URLEncoder.encode(Build.MANUFACTURER, "UTF-8"));
            buildjson.put("model", Build.MODEL);
            buildjson.put("product", Build.PRODUCT);
            buildjson.put("user", Build.USER);

            buildjson.put("fingerprint", URLEncoder.encode(Build.FINGERPRINT, "UTF-8"));

            buildjson.put("serial", Build.SERIAL);

            buildjson.put("version", version);
            //detail

            JSONObject detailjson = new JSONObject();
            detailjson.put("build", buildjson);
            detailjson.put("game", gamepack);
            detailjson.put("channel", channel);

            //post
            Map<String, String> map = new HashMap<>();
            if (this.uuid != null)
            {
                map.put("uuid", this.uuid);
            }
            map.put("detail", detailjson.toString());
            map.put("game", game);
            map.put("channel", channel);

            map.put("deviceid", UTDevice.getUtdid(context));

            this.channel = channel;

            // Auth entries are added last, so an auth key such as "game" or "uuid" overwrites the
            // value set above.
            if (auth != null)
            {
                map.putAll(auth);
            }

            call("game/login", map, new Callback()
            {
                @Override
                public <T> void done(T result, Exception e)
                {
                    // Success needs result "done" and an echoed game equal to the requested one. A
                    // "failed" reply also arrives here as a JSONObject and ends in the else
                    // branch.
                    if (result instanceof JSONObject)
                    {
                        JSONObject ret = (JSONObject) result;
                        if (ret != null)
                        {
                            if ("done".equals(ret.optString("result")) && game.equals(ret.optString("game")))
                            {
                                // Persists the returned uuid only when it differs from the stored
                                // one.
                                if (uuid == null || !uuid.equals(ret.optString("uuid")))
                                {
                                    updateUuid(context, ret.optString("uuid"));
                                }
                                session = ret.optString("session");

                                // The caller receives "additional", extended below with the
                                // original auth fields and the account fields.
                                JSONObject additional = ret.optJSONObject("additional");

                                if(additional == null)
                                {
                                    additional = new JSONObject();
                                }

                                if (auth != null)
                                {
                                    try
                                    {
                                        JSONObject origin = new JSONObject();
                                        for(Map.Entry<String,String> entry : auth.entrySet())
                                        {
                                            origin.put(entry.getKey(), entry.getValue());
                                        }
                                        additional.put("origin", origin);
                                    } catch (Exception e1)
                                    {

                                    }
                                }

								// Account fields are kept on this object for the getters and also
								// copied into additional.
								if(ret.has("identifier"))
								{
									try
									{
										identifier = ret.optString("identifier");
										createTime = ret.optString("createtime");
										visitor = ret.optBoolean("visitor");
										additional.put("identifier", identifier);
										additional.put("createtime", createTime);
										additional.put("visitor", visitor);
										additional.put("uuid", uuid);
									}
									catch (Exception e1)
									{
									}
								}

								// Ad preparation errors are swallowed, so login still succeeds
								// without posters.
								if(ret.has("ads"))
                                {
                                    try
                                    {
                                        RTVAds.prepareAds(context, ret.optJSONArray("ads"));
                                    } catch (Exception e1)
                                    {
                                    }
                                }

                                if(ret.has("3rdpay")){
                                    try{
                                        RTVModuleImpl.getInstance().set3rdPay(ret.optBoolean("3rdpay"));
                                    }catch (Exception e1){}
                                }

                                callback.done(additional, null);
                            }
                            else
                            {
                                callback.done(false, new RuntimeException("result parse error"));
                            }
                        }
                    }
                    else if (result instanceof String)
                    {
                        // Non-JSON replies arrive as text. "session check failed" clears only the
                        // session, while "wrong user" also clears the stored uuid. Both report the
                        // session that was in use.
                        if("session check failed".equals(result))
                        {
                            String lastsession = session;
                            session = null;
                            callback.done(null, new SessionException(lastsession));
                        }
                        else if("wrong user".equals(result))
                        {
                            String lastsession = session;
                            updateUuid(context, null);
                            session = null;
                            callback.done(null, new SessionException(lastsession));
                        }
                        else
                        {
                            // Any other text is passed on unchanged as the result.
                            callback.done(result, e);
                        }
                    }
                    else
                    {
                        // This covers a null result, which means every retry ended in an
                        // exception.
                        callback.done(false, e);
                    }
                }
            });
        } catch (Exception e)
        {
            Log.e(TAG, "login", e);
            callback.done(false, e);
        }
    }

    /**
     * Stores the given uuid and drops the session first, so the login request carries that uuid
     * and no session parameter.
     */
    public void reloginByUuid(Context context, String game, String channel, String uuid, Callback callback)
    {
        updateUuid(context, uuid);
        session = null;
        login(context, game, channel, null, callback);
    }

    /**
     * Clears the stored uuid so the server has only the auth fields to identify the user.
     */
    public void reloginByAuth(Context context, String game, String channel, Map<String, String> auth, Callback callback)
    {
        updateUuid(context, null);
        session = null;
        login(context, game, channel, auth, callback);
    }

	/**
	 * Sets identifier and visitor but leaves createTime as it was.
	 */
	public void registerDone(String identifier,boolean visitor)
	{
		this.identifier = identifier;
		this.visitor = visitor;
	}

    public boolean isLogined()
    {
        return this.uuid != null && this.session != null;
    }

    //call api
    public void game(String game, String api, Map<String, String> map, final Callback callback)
    {

        // The caller's map is copied first, so uuid, game and channel override any keys of the
        // same name in it.
        Map<String, String> req = new HashMap<>();
        if (map != null)
        {
            req.putAll(map);
        }
        if (this.uuid != null)
        {
            req.put("uuid", this.uuid);
        }
        req.put("game", game);
        if(this.channel != null)
        {
            req.put("channel", this.channel);
        }

        call(api, req, callback);
    }

    /**
     * Starts with 3 attempts, meaning at most two retries.
     */
    private void call(String api, Map<String, String> map, Callback callback)
    {
        executorService.submit(new CallTask(api, map, callback, 3));
    }

    class CallTask implements Runnable
    {
        final String api;
        final Map<String, String> map;
        final Callback callback;

        CallTask(final String api, final Map map, final Callback wrapcall, final int trytimes)
        {
            this.api = api;
            this.map = map;
            this.callback = new Callback(){
                @Override
                public <T> void done(T result, Exception e)
                {
                    // A retry is submitted immediately whenever an exception is present and
                    // attempts remain, counting 3 to 2 to 1. On the last attempt the error reaches
                    // the caller. Replies without an exception, such as "failed" or non-JSON text,
                    // are never retried.
                    if(trytimes > 1 && e!=null){
                        Log.e(TAG,"call api - "+api+" failed: ",e);
                        executorService.submit(new CallTask(api, map, wrapcall, trytimes - 1));
                    }else{
                        wrapcall.done(result, e);
                    }
                }
            };

            Log.d(TAG, "call api - " + api + " remain " + trytimes + " times");
        }

        @Override
        public void run()
        {
            //post
            StringBuffer params = new StringBuffer();
            // Builds key=value& pairs in HashMap iteration order. The session, when present,
            // closes the string; otherwise the body ends with '&'.
            for (Map.Entry<String, String> entry : map.entrySet())
            {
                params.append(Uri.encode(entry.getKey()))
                        .append("=")
                        .append(Uri.encode(entry.getValue()))
                        .append("&");
            }

            if(session != null)
            {
                params.append("session=")
                        .append(Uri.encode(session));
            }
            String postParams = params.toString();

            try
            {
                // The path is appended directly, so baseApi must end with "/".
                final URL url = new URL(baseApi + api);

                HttpURLConnection conn;
                if(proxyip!= null && proxyport != 0)
                {
                    InetSocketAddress addr = new InetSocketAddress(proxyip,proxyport);
                    Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);

                    conn = (HttpURLConnection) url.openConnection(proxy);
                }
                else
                {
                    conn = (HttpURLConnection) url.openConnection();
                }

                conn.setRequestMethod("POST");
                // Connect and read each time out after 10 seconds, and a timeout throws into the
                // outer catch, where it counts as a failed attempt.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10 * 1000);

                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                if (out != null)
                {
                    out.write(postParams.getBytes());
                    out.close();
                    // HttpURLConnection throws here for error status codes such as 4xx and 5xx,
                    // which also leads to a retry.
                    String resp = readInputStream(conn.getInputStream());

                    try
                    {
                        JSONObject obj = new JSONObject(resp);
                        // "done" and "failed" both pass the object with no error. Any other result
                        // value becomes an exception and is retried. A reply without a result
                        // field is passed as is.
                        if (obj.has("result"))
                        {
                            String result = obj.optString("result");

                            if ("done".equals(result))
                            {
                                callback.done(obj, null);
                            }
                            else if ("failed".equals(result))
                            {
                                callback.done(obj, null);
                            }
                            else
                            {
                                callback.done(null, new RuntimeException("remote result fail: " + result));
                            }
                        }
                        else
                        {
                            callback.done(obj, null);
                        }
                    } catch (JSONException e)
                    {
                        // This is how text replies such as "session check failed" reach login.
                        callback.done(resp, null);
                    }catch(Exception oe){
                        Log.e(TAG, "call api - " + api + " callback failed", oe);
                    }
                }
                else
                {
                    callback.done(null, new RuntimeException("httpURLConnection outputstream is null"));
                }
            }
            catch (Exception e) {
                callback.done(null,e);
            }
        }
    }

    private String formatDate(long d)
    {
        Date date = new Date(d);
        // A new formatter is built per call, since SimpleDateFormat instances are not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd/MMM/yyyy HH:mm:ss z", Locale.US);

        return format.format(date);
    }

    /**
     * Reads 1024-byte chunks until read returns -1, decodes the whole body as UTF-8, and closes
     * both streams.
     */
    private String readInputStream(InputStream inStream) throws Exception
    {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inStream.read(buffer)) != -1)
        {
            outStream.write(buffer, 0, len);
        }
        byte[] data = outStream.toByteArray();//网页的二进制数据
        outStream.close();
        inStream.close();
        return new String(data, "UTF-8");
    }

	/**
	 * This and the next two getters return the values from the last login reply that contained
	 * "identifier", or from registerDone.
	 */
	public String getIdentifier()
	{
		return identifier;
	}

	public String getCreateTime()
	{
		return createTime;
	}

	public boolean isVisitor()
	{
		return visitor;
	}
}
