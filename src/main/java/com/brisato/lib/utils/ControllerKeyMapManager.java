/*
 * Keeps one shared manager that loads a list of controller device entries from a key map file in
 * app storage, checks a server for a newer copy and downloads it when one exists. load() may start
 * a server check and then runs a LoadThread, which hands the local file to a parser together with
 * this manager or, when no usable file exists, requests a download. The task-11 callback compares
 * the server timestamp with the file's and may start a download. The task-10 callback moves the
 * finished download into place and calls load(true). Listener notification is posted to the
 * handler.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.brisato.lib.b_2;
import com.brisato.lib.controller.GlobalLog;
import com.brisato.lib.controller.a;
import com.brisato.lib.controller.s;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ControllerKeyMapManager implements u, w {
	/**
	 * Shared instance; exit() sets it to null, so the next getInstance call builds a new manager.
	 */
	private static ControllerKeyMapManager instance;
	private Context mContext;
	private Handler mHandler;
	private p loader;
	private List deviceList = new ArrayList();
	private int version;
	/**
	 * Set when a task-10 callback reports 101 and cleared on 103, -2 or -3. It is also forced
	 * false once lastDownloadTime is older than the retry window: 10 minutes in LoadThread and 1
	 * minute in the server-time check.
	 */
	private boolean downloading = false;
	private long lastDownloadTime = 0;
	private LoadListener listener;
	private long time;
	private y preferences;

	private ControllerKeyMapManager(Context context, Handler handler) {
		init(context, handler);
	}

	/**
	 * init runs on every call, not only the first, so the latest non-null context and handler
	 * replace the earlier ones and this manager is registered on a freshly obtained loader.
	 */
	public synchronized static ControllerKeyMapManager getInstance(Context context, Handler handler) {
		if (instance == null) {
			instance = new ControllerKeyMapManager(context, handler);
		}
		instance.init(context, handler);
		return instance;
	}

	private void init(Context context, Handler handler) {
		if (context != null) {
			mContext = context;
			mHandler = handler;
			loader = p.a(mHandler, mContext);
			((o) loader).a((u) this);
			((o) loader).a((w) this);
			preferences = new y(mContext, "brisato_sdk");
		}
	}

	public static boolean keyMapFileExists(Context context) {
		// The suffix s.en is appended straight onto the directory string, with no separator added
		// here.
		File file = new File((s.g(context)) + s.en);
		return file.exists();
	}

	private LoadThread loadThread = null;

	class LoadThread extends Thread {
		/**
		 * Cleared from outside when load() replaces this thread, so a superseded run neither
		 * notifies the listener nor clears loadThread.
		 */
		public boolean loading = false;

		public void run() {
			if (mContext != null) {
				loading = true;
				try {

					FileInputStream fis = null;

					String dataFile = s.g(mContext);
					if (dataFile != null) {
						File file = new File(dataFile + s.en);
						if (file.exists()) {
							// A directory or a file of 20000 bytes or less goes to the delete
							// branch and is treated as absent, which leads to a download request.
							if (!file.isDirectory() && file.length() > 20000) {
								s.a(file.getParentFile());
								s.a(file);
								fis = new FileInputStream(file);
							} else {
								file.delete();
							}
						}
					}

					if (fis == null) {
						// no usable local key map, request a download instead
						if (loader != null) {
							((o) loader).a((u) ControllerKeyMapManager.this);
							((o) loader).a((w) ControllerKeyMapManager.this);
							// If a download was started more than 10 minutes ago and no result
							// cleared the flag, the flag is reset so a new request can go out; for
							// example, a start 11 minutes ago allows loader.br() again.
							if (System.currentTimeMillis() - lastDownloadTime > 10 * 60 * 1000) {
								downloading = false;
							}
							if (!downloading) {
								lastDownloadTime = System.currentTimeMillis();
								loader.br();
							}
						}
						// Returns without notifying the listener, because a finished download
						// arrives through the task-10 callback, which calls load(true).
						return;
					} else {

						a.parseXMLtoControllerKeyMap(fis, ControllerKeyMapManager.this);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (deviceList != null) {
					GlobalLog.d("LOAD CONTROLLER MAP COMPLETE:  devicelist: " + deviceList.size() + " time: " + time + " ver: " + version);
				} else {
					GlobalLog.d("LOAD CONTROLLER MAP FAILED");
				}
				// The handler is null-checked before posting, but loadThread is cleared either
				// way.
				if (loading) {
					loading = false;
					if (mHandler != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (listener != null) {
									listener.onLoaded();
								}
							}
						});
					}
					loadThread = null;
				}

			}
		}
	}

	public void load(boolean now) {
		if (!now) {

			if (loadThread != null && loadThread.loading && loadThread.isAlive()) {
				GlobalLog.d("LOADING CONTROLLER EXIST");
				return;
			}

			long lastTime = preferences.J("last_check_keymap_time");

			// && binds tighter than ||, so this reads: (file missing, or preferences set and more
			// than 30 minutes since last_check_keymap_time) and context non-null and p.z(context)
			// true. For example, an existing file last checked 40 minutes ago passes if p.z
			// returns true.
			if ((!ControllerKeyMapManager.keyMapFileExists(mContext) || preferences != null && (System.currentTimeMillis() - lastTime > 30 * 60 * 1000)) && mContext != null && p.z(mContext)) {
				loader = p.a(mHandler, mContext);
				GlobalLog.d("check key map from net");
				// skip the server check if one was made in the last three minutes
				boolean checkedRecently = false;
				if (preferences != null) {
					long checkTime = preferences.J("check_keymap_time");
					// check_keymap_time is written by the task-11 callback on result 0 or -1, so
					// any server answer suppresses a new check for 3 minutes.
					checkedRecently = System.currentTimeMillis() - checkTime < 3 * 60 * 1000;
				}
				if (!checkedRecently && loader != null) {
					((o) loader).a((u) this);
					((o) loader).a((w) this);
					loader.bq();
				}
			}

			// Once devices are loaded, the listener is called synchronously on the caller's thread
			// and no thread is started, even if a server check was just sent.
			if (deviceList != null && deviceList.size() > 0 && !now) {
				GlobalLog.d("DEVICE LIST IS NOT EMPTY, NO NEED LOADING AGAIN");
				if (listener != null) {
					listener.onLoaded();
				}
				return;
			}
		}
		// A forced or new load marks the previous thread as superseded before starting another
		// one.
		if (loadThread != null) {
			loadThread.loading = false;
		}
		loadThread = new LoadThread();
		loadThread.start();

	}

	/**
	 * Handles only task type 10. On 103 it moves the file named by download.iZ onto the key map
	 * path and reloads with now=true. If the rename fails, nothing is reloaded. Other result codes
	 * are ignored.
	 */
	@Override
	public void a(final int taskType, final int resultCode, final f download) {
		if (download != null && mContext != null && taskType == 10) {
			if (resultCode == 103) {
				String fileName = download.iZ;
				downloading = false;
				File netFile = new File(fileName);
				if (netFile.exists()) {
					String dataPath = s.g(mContext);
					File cfgFile = new File(dataPath + s.en);
					s.a(cfgFile.getParentFile());
					s.a(cfgFile);
					if(netFile.renameTo(cfgFile)){
						load(true);
					}
					
				}
			} else if (resultCode == -2 || resultCode == -3) {
				GlobalLog.e("DOWNLOAD CONTROLLER KEYMAP FILE FAILED");
				downloading = false;
			} else if (resultCode == 101) {
				downloading = true;
			}
		}
	}

	/**
	 * Handles only task type 11. Result 0 records the check time and posts the timestamp
	 * comparison to the handler thread, and -1 only records the check time.
	 */
	@Override
	public void a(final int taskType, final String url, final int resultCode, final q code) {
		if (taskType == 11) {

			if (resultCode == 0) {
				if (code == null || code.bs() == null || mContext == null) {
					return;
				}
				if (preferences != null) {
					preferences.a("check_keymap_time", System.currentTimeMillis());
				}

				final String json = code.bs();
				if (json != null && mHandler != null) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							JSONObject jsonObject = new JSONObject();
							// A missing or unparsable controllerKeyMapTime leaves -1, which does
							// not exceed the default fileTime of 0 used when no file is read.
							long serverTime = -1;
							try {
								jsonObject = new JSONObject(json);
								if (!jsonObject.isNull("controllerKeyMapTime")) {
									serverTime = jsonObject.getLong("controllerKeyMapTime");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							long fileTime = 0;

							try {
								String dataFile = s.g(mContext);
								if (dataFile != null) {
									File file = new File(dataFile + s.en);

									if (file.exists()) {
										FileInputStream fis = new FileInputStream(file);
										fileTime = a.getControllerKeyMapTime(fis);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							if (serverTime > fileTime && loader != null) {
								GlobalLog.d("DOWNLOAD CONTRONLLER KEYMAP FILE: " + "File time: " + fileTime + " Server time: " + serverTime);
								if (System.currentTimeMillis() - lastDownloadTime > 1 * 60 * 1000) {
									downloading = false;
								}
								if (!downloading) {
									lastDownloadTime = System.currentTimeMillis();
									// If the request is not accepted, the flag is cleared so the
									// next check can retry at once.
									if (!loader.br()) {
										downloading = false;
									}
								}
							} else {
								GlobalLog.d("NO UPDATE CONTROLLER KEYMAP TIME: " + serverTime);
							}
						}
					});

				}
			} else if (resultCode == -1) {
				if (preferences != null) {
					preferences.a("check_keymap_time", System.currentTimeMillis());
				}
			}
		}
	}

	public void setListener(LoadListener listener) {
		this.listener = listener;
	}

	public static interface LoadListener {
		public void onLoaded();
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setDeviceList(List slist) {
		// A null or empty list is ignored and the previous entries stay. The swap happens under
		// the list's lock, so findDevice's copy sees either the old or the new contents in full.
		synchronized (deviceList) {
			if (slist != null && slist.size() > 0) {
				deviceList.clear();
				deviceList.addAll(slist);
			}
		}
	}

	/**
	 * Requires that init has set loader, since it is dereferenced without a check; removes both
	 * registrations and drops the singleton.
	 */
	public void exit() {
		mContext = null;
		loader.b((u)this);
		loader.b((w)this);
		loader = null;
		
		deviceList.clear();
		instance = null;
	}

	/**
	 * Copies the list under its lock and scans the copy, so setDeviceList can run during the scan.
	 * It returns the first entry with driver type 4 whose trimmed name equals the trimmed
	 * argument, or null; name must not be null.
	 */
	public synchronized b_2 findDevice(String name) {
		List sl = new ArrayList();
		synchronized (deviceList) {
			sl.addAll(deviceList);
		}
		Iterator iterator = sl.iterator();
		b_2 d;
		while (iterator.hasNext()) {
			d = (b_2) iterator.next();
			if (d.getDeviceName() != null && d.getDriverType() == 4 && TextUtils.equals(d.getDeviceName().trim(), name.trim())) {
				return d;
			}
		}
		return null;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
