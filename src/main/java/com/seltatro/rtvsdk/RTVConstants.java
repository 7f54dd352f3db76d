/*
 * Holds the strings shared between RTVApi callers, RTVApplication and RTVModule implementations:
 * lifecycle event names, querier keys, payment state values and keys for method-specific settings.
 * All of them are compared as exact text, so changing a value breaks any querier or manifest
 * meta-data entry that still uses the old text. RTVApplication's queriers fall back to meta-data,
 * so through them any key here can also be supplied as a manifest meta-data name.
 */
package com.seltatro.rtvsdk;

public final class RTVConstants
{

    /**
     * RTVApplication passes these as the event argument of RTVApi.event, so an RTVModule.event
     * override receives exactly these strings for the application callbacks.
     */
    public static final String EVENT_APPLICATION_CREATED = "onApplicationCreated";
    public static final String EVENT_APPLICATION_CONFIGURATION_CHANGED = "onApplicationConfigurationChanged";
    public static final String EVENT_APPLICATION_LOW_MEMORY = "onApplicationLowMemory";
    public static final String EVENT_APPLICATION_ATTACH_BASE_CONTEXT = "onApplicationAttachBaseContext";

    /**
     * Activity event names use the same on-subject-action form. A module receives the value text,
     * not the constant name.
     */
    public static final String EVENT_ACTIVITY_CREATED = "onActivityCreated";
    public static final String EVENT_ACTIVITY_START = "onActivityStart";
    public static final String EVENT_ACTIVITY_RESUME = "onActivityResume";
    public static final String EVENT_ACTIVITY_PAUSE = "onActivityPause";
    public static final String EVENT_ACTIVITY_STOP = "onActivityStop";
    public static final String EVENT_ACTIVITY_DESTORY = "onActivityDestory";
    public static final String EVENT_ACTIVITY_RESULT = "onActivityResult";
    public static final String EVENT_ACTIVITY_RESTART = "onActivityRestart";
    public static final String EVENT_ACTIVITY_NEW_INTENT = "onActivityNewIntent";
    public static final String EVENT_ACTIVITY_BACK_PRESSED = "onActivityBackPressed";

    /**
     * This is also an event name, but its value uses an onEvent prefix instead of onApplication or
     * onActivity.
     */
    public static final String EVENT_RENEW = "onEventRenew";

    /**
     * Three querier keys under a shared pay.result. prefix: one for the intent, one for the
     * request code and one for the result code.
     */
    public static final String PARAMS_RESULT_INTENT = "pay.result.intent";
    public static final String PARAMS_RESULT_REQUEST_CODE = "pay.result.requestcode";
    public static final String PARAMS_RESULT_RESULT_CODE = "pay.result.resultcode";

    /**
     * The one key that every querier in RTVApi and RTVApplication answers itself. It returns the
     * Context given to the RTVApi constructor, or the Application during lifecycle events.
     */
    public static final String KEY_CONTEXT = "context";
    /**
     * Key whose values are the STATE_PAY_ strings below. The key itself is the bare word state,
     * with no pay. prefix.
     */
    public static final String STATE_PAY = "state";

    /**
     * The eight possible values for the state key are single lowercase words, so a comparison must
     * match this text exactly.
     */
    public static final String STATE_PAY_BINDED = "binded";
    public static final String STATE_PAY_OPENED = "opened";
    public static final String STATE_PAY_CLOSED = "closed";
    public static final String STATE_PAY_CANCELED = "canceled";
    public static final String STATE_PAY_SUCCESS = "success";
    public static final String STATE_PAY_FAILED = "failed";
    public static final String STATE_PAY_TIMEOUT = "timeout";
    public static final String STATE_PAY_PROCESSING = "processing";

    /**
     * Generic purchase keys that are not tied to any METHOD_ value. They share the pay. prefix
     * with the method-specific keys below.
     */
    public static final String PARAMS_PAY_NAME = "pay.name";
    public static final String PARAMS_PAY_PRODUCTID = "pay.productid";
    public static final String PARAMS_PAY_DESCRIPTION = "pay.description";

    /**
     * Registration keys use their own register. prefix instead of pay.
     */
    public static final String REGISTER_DEVICE = "register.device";
    public static final String REGISTER_MOBILE = "register.mobile";
    public static final String REGISTER_OPTION = "register.option";

    /**
     * Although named like an event, its value is a dotted key under pay.shtel., not an on-style
     * event name.
     */
    public static final String EVENT_SHTEL_HISTORY = "pay.shtel.history";

    /**
     * Method identifiers are plain lowercase words with no prefix, unlike the dotted setting keys
     * below.
     */
    public static final String METHOD_IFLYTEK = "iflytek";
    public static final String METHOD_SHAFA = "shafa";
    public static final String METHOD_IAPPPAY = "iapppay";
    public static final String METHOD_EGAMETV = "egametv";
    public static final String METHOD_LETV = "letv";
    public static final String METHOD_ALIPLAY = "aliplay";
    public static final String METHOD_XIAOMI = "xiaomi";
    public static final String METHOD_HUANWANG = "huanwang";
    public static final String METHOD_QIANXUN = "qianxun";
    public static final String METHOD_HAIXIN = "haixin";
    public static final String METHOD_SHTEL = "shtel";
    public static final String METHOD_WANGSU = "wangsu";
    public static final String METHOD_DANGBEI = "dabgbei";
    public static final String METHOD_KUKAI = "kukai";
    public static final String METHOD_YSTEN = "ysten";
    public static final String METHOD_RUULAI = "ruulai";
    public static final String METHOD_SHIBOYUN = "shiboyun";
    public static final String METHOD_DAMAI = "damai";
    public static final String METHOD_GOOGLE = "google";

    /**
     * Most method settings follow pay.<method>.<field>, with the method segment taken from the
     * METHOD_ value. For example, METHOD_IFLYTEK "iflytek" gives pay.iflytek.feecode.
     */
    public static final String IFLYTEK_FEECODE = "pay.iflytek.feecode";
    public static final String IFLYTEK_CHANNEL = "pay.iflytek.channel";
    public static final String IFLYTEK_MIGU_INDEX = "pay.iflytek.migu.index";
    public static final String IFLYTEK_JSYD_PAYCODE = "pay.iflytek.jsyd.paycode";
    public static final String IFLYTEK_JSYME_PAYCODE = "pay.iflytek.jsyme.paycode";

    /**
     * These add a further segment after channel, so they are separate keys from IFLYTEK_CHANNEL,
     * which is the bare pay.iflytek.channel.
     */
    public static final String IFLYTEK_CHANNEL_WEIXIN = "pay.iflytek.channel.weixin";
    public static final String IFLYTEK_CHANNEL_ALIPAY = "pay.iflytek.channel.alipay";

    /**
     * The pattern is only a convention. IFLYTEK_TJLT_FEECODE has no channel segment while the
     * other four TJLT keys do, so each key must be used exactly as written.
     */
    public static final String IFLYTEK_TJLT_FEECODE = "pay.iflytek.tjlt.feecode";
    public static final String IFLYTEK_TJLT_APPKEY = "pay.iflytek.channel.tjlt.appkey";
    public static final String IFLYTEK_TJLT_ID = "pay.iflytek.channel.tjlt.productid";
    public static final String IFLYTEK_TJLT_APPID = "pay.iflytek.channel.tjlt.appid";
    public static final String IFLYTEK_TJLT_UNSUB_URL = "pay.iflytek.channel.tjlt.unsuburl";

    /**
     * Field segments are not uniform across methods (secret here, appsecret under
     * ALIPLAY_APPSECRET), so no key can be built from the method name alone.
     */
    public static final String SHAFA_SECRET = "pay.shafa.secret";
    public static final String SHAFA_KEY = "pay.shafa.key";

    public static final String SHIBOYUN_FEECODE = "pay.shiboyun.feecode";

    public static final String IAPPPAY_APPID = "pay.iapppay.appid";
    public static final String IAPPPAY_WARESID = "pay.iapppay.waresid";
    public static final String IAPPPAY_PRIVATE_KEY = "pay.iapppay.privatekey";
    public static final String IAPPPAY_PUBLIC_KEY = "pay.iapppay.publickey";

    public static final String EGAMETV_PRODUCT_NAME = "pay.egametv.productname";
    public static final String EGAMETV_PRODUCT_PRICE = "pay.egametv.productprice";
    public static final String EGAMETV_PRODUCT_ID = "pay.egametv.productid";
    public static final String EGAMETV_ITEM_ID = "pay.egametv.itemid";

    public static final String ALIPLAY_APPKEY = "pay.aliplay.appkey";
    public static final String ALIPLAY_APPSECRET = "pay.aliplay.appsecret";

    /**
     * Constant names and field segments differ here: XIAOMI_APPKEY uses the field key and
     * XIAOMI_APPID uses id.
     */
    public static final String XIAOMI_APPKEY = "pay.xiaomi.key";
    public static final String XIAOMI_APPID = "pay.xiaomi.id";

    public static final String HUANWANG_KEY = "pay.huanwang.appkey";

    public static final String QIANXUN_ID = "pay.qianxun.id";
    public static final String QIANXUN_NAME = "pay.qianxun.name";
    public static final String QIANXUN_PRICE = "pay.qianxun.price";

    public static final String HAIXIN_APPKEY = "pay.haixin.key";

    public static final String WANGSU_KEY = "pay.wangsu.appkey";

    /**
     * These two keys sit under an ads. prefix instead of pay.
     */
    public static final String DANGBEI_APPKEY = "ads.dangbei.key";
    public static final String DANGBEI_SECRET = "ads.dangbei.secret";

    public static final String KUKAI_APPCODE = "pay.kukai.appcode";

    public static final String YSTEN_APPID = "pay.ysten.id";
    public static final String YSTEN_PROVIDER = "pay.ysten.provider";
    public static final String YSTEN_TELEPHONE = "pay.ysten.telephone";
    public static final String YSTEN_PRODUCTINDEX = "pay.ysten.productindex";

    public static final String DAMAI_ID = "pay.damai.id";
    public static final String DAMAI_KEY = "pay.damai.key";

    public static final String GOOGLE_KEY = "pay.google.appkey";

    /**
     * RUULAI keys use the "com.seltatro." prefix instead of "pay.".
     */
    public static final String RUULAI_NAME = "com.seltatro.name";
    public static final String RUULAI_GAMEID = "com.seltatro.gameid";
    public static final String RUULAI_GAMENAME = "com.seltatro.gamename";
    public static final String RUULAI_CHANNEL = "com.seltatro.channel";

    /**
     * Price appears twice in this group, as RUULAI_PRODUCT_PRICE and RUULAI_PRICE, and the two are
     * separate keys.
     */
    public static final String RUULAI_ONLY3RDAUTH = "com.seltatro.only3rdauth";
    public static final String RUULAI_ORDERID = "com.seltatro.orderid";
    public static final String RUULAI_PRODUCT_DESCRIPTION = "com.seltatro.product.description";
    public static final String RUULAI_PRODUCT_NAME = "com.seltatro.product.name";
    public static final String RUULAI_PRODUCT_PRICE = "com.seltatro.product.price";

    public static final String RUULAI_ACCOUNT_IDENTIFIER = "com.seltatro.account.identifier";
    public static final String RUULAI_ACCOUNT_VISITOR = "com.seltatro.account.visitor";
    public static final String RUULAI_ACCOUNT_CREATETIME = "com.seltatro.account.createtime";

    public static final String RUULAI_AMOUNT = "com.seltatro.amount";
    public static final String RUULAI_ITEM = "com.seltatro.item";
    public static final String RUULAI_PRICE = "com.seltatro.price";
    public static final String RUULAI_SERVER = "com.seltatro.server";
    public static final String RUULAI_EXTRA = "com.seltatro.extra";
    public static final String RUULAI_NOTIFY = "com.seltatro.notify";

    /**
     * Feature keys nest by dots, so RUULAI_ADS is a prefix of RUULAI_ADS_START. Lookups compare
     * whole strings, so one never matches the other.
     */
    public static final String RUULAI_ADS = "com.seltatro.ads";
    public static final String RUULAI_ADS_START = "com.seltatro.ads.start";
    public static final String RUULAI_ADS_SPOT = "com.seltatro.ads.spot";
    public static final String RUULAI_REGISTER = "com.seltatro.register";
    public static final String RUULAI_RENEW = "com.seltatro.renew";
    public static final String RUULAI_PAY_ALIPAY = "com.seltatro.pay.alipay";
    public static final String RUULAI_PAY_WEIXIN = "com.seltatro.pay.weixin";
    public static final String RUULAI_PAY_DEBUG = "com.seltatro.pay.debug";

    public static final String RUULAI_GAME_API = "com.seltatro.game.api";
    public static final String RUULAI_GAME_CHANNEL = "com.seltatro.game.channel";
    public static final String RUULAI_GAME_DEVELOPER = "com.seltatro.game.developer";
    public static final String RUULAI_GAME_ICON_RES = "com.seltatro.game.icon";
    public static final String RUULAI_GAME_TITLE = "com.seltatro.game.title";
    public static final String RUULAI_GAME_VERSION = "com.seltatro.game.version";

    /**
     * Plain words with no dotted prefix, unlike every other RUULAI_ constant.
     */
    public static final String RUULAI_MAP_AUTH_ID = "authid";
    public static final String RUULAI_MAP_AUTH_METHOD = "auth";

}
