/*
 * Answers the SDK module's key lookups for one context. The key "context" yields the context
 * itself; other keys try computed app and account values, then manifest application meta-data,
 * then values stored by the set methods. Because earlier sources win, a stored value is seen only
 * when neither computed nor meta-data lookup gives a non-null value. RTVSDK builds a fresh
 * instance for each call, so stored payment or question values never carry over between calls.
 */
package com.seltatro.rtvsdk.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.seltatro.rtvsdk.util.Querier;

import java.util.HashMap;
import java.util.Map;

class RTVSDKQuerier implements Querier {

    private final Context context;
    /**
     * Filled by setPayment, setQuestion and setActivityResult; setQuestion overwrites the
     * com.seltatro.item entry that setPayment also writes.
     */
    private Map<String, Object> mapping = new HashMap<>();

    public RTVSDKQuerier(Context context) {
        this.context = context;
    }

    @Override
    public Object query(String key) throws NoKeyException {
        Object object;
        if ("context".equals(key)) {
            object = context;
        } else {
            object = getRegisterInfos(key);
            if (object == null) {
                String data = getMetaDataValue(key);
                if (data != null) {
                    object = data;
                } else if (mapping.containsKey(key)) {
                    object = mapping.get(key);
                } else {
                    object = null;
                }
            }
        }
        return object;
    }

    /**
     * Any meta-data type comes back as its toString, so an integer entry 5 is returned as "5". A
     * missing package, bundle or entry gives null.
     */
    private String getMetaDataValue(String name) {
        Object value = null;
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null) {
                if (applicationInfo.metaData != null) {
                    value = applicationInfo.metaData.get(name);
                }
            }
            if (value == null) {
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return value.toString();
    }

    /**
     * Returns the icon as a Drawable, the label and versionName as Strings, and the account fields
     * straight from RTVSDK's static state. The visitor flag is autoboxed and therefore never null,
     * so that key never reaches meta-data or the map. A failed app lookup, or a null identifier or
     * createtime, returns null and lets query fall through.
     */
    private Object getRegisterInfos(String key) {
        if ("com.seltatro.register".equals(key)) {
            return "register.mobile";
        }
        if ("com.seltatro.game.icon".equals(key)) {
            try {
                ApplicationInfo applicationInfo = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), 0);
                return applicationInfo.loadIcon(context.getPackageManager());
            } catch (Exception e) {
                //ignore
            }

        }
        if ("com.seltatro.game.title".equals(key)) {
            try {
                ApplicationInfo applicationInfo = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), 0);
                return applicationInfo
                        .loadLabel(context.getPackageManager())
                        .toString();
            } catch (PackageManager.NameNotFoundException e) {
                //ignore
            }
        }
        if ("com.seltatro.game.version".equals(key)) {
            try {
                PackageInfo info = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
                return info.versionName;
            } catch (Exception e) {
                //ignore
            }
        }
        if ("com.seltatro.account.visitor".equals(key)) {
            return RTVSDK.isVisitor();
        } else if ("com.seltatro.account.identifier".equals(key)) {
            return RTVSDK.getDisplayId();
        } else if ("com.seltatro.account.createtime".equals(key)) {
            return RTVSDK.getAccountCreateTime();
        }
        return null;
    }

    /**
     * Stores the three activity-result values under pay.result keys, where query can reach them
     * once no earlier source answers those keys.
     */
    public void setActivityResult(int requestcode, int resultcode, Intent intent) {
        mapping.put("pay.result.requestcode", requestcode);
        mapping.put("pay.result.resultcode", resultcode);
        mapping.put("pay.result.intent", intent);
    }

    /**
     * The amount is autoboxed to an Integer in the map, so a query for com.seltatro.amount returns
     * an Integer.
     */
    public void setPayment(String item, int amount, String extra) {
        mapping.put("com.seltatro.item", item);
        mapping.put("com.seltatro.amount", amount);
        mapping.put("com.seltatro.extra", extra);
    }

    public void setQuestion(String item) {
        mapping.put("com.seltatro.item", item);
    }

}
