/*
 * Builds signed GET requests to a platform server and sends them through one Volley queue,
 * covering SDK start-up, quick and third-party login, account binding, Google Play order creation
 * and receipt checks, logout, and a separate game-server login. Each platform call packs its
 * fields into a JSON object, and getUrl turns that object into a URL with an MD5 signature;
 * results go back through NetHandlerListener callbacks. Successful logins fill the shared mToken
 * and mUserId and save the raw reply through FileUtils, and the payment calls reload those values
 * with getUserInfo() before sending. A created order is stored in TransDbHelper until its verify
 * call gets a reply, and verifyLeakGooglePay replays stored orders one at a time. Saved user
 * config can also be read on a worker thread and posted to mHandler, which logs that user out.
 */
package com.zenranex.joy;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.android.third.DeviceInfo;
import com.android.third.SysUtils;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.entity.UserInfo;
import com.facebook.login.LoginManager;
import com.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetHandler
{
    /**
     * Sent as the channel parameter of the game-server login, hashed into its sign, and written
     * into the session object built from its reply.
     */
    private String       CHANNEL_NAME      = "haiwai";
    private String       TAG               = "NetHandler";
    /**
     * Sent as "version" in every platform request.
     */
    private String       APP_VER           = "1000";
    /**
     * Default base address; the constructor replaces it with the SERVER_URL metadata value when
     * the package lookup succeeds.
     */
    private String       BASE_URL          = "http://api-test.example";
    /**
     * Held as a Context so getUserInfo() and the logout reply handler can reach the saved user
     * config after the call that started them has returned.
     */
    private Context      activity;
    private RequestQueue mQueue;
    /**
     * mAppId and mAppKey are fixed at construction and used only by getUrl for the appid parameter
     * and the signature.
     */
    private String       mAppId;
    /**
     * mUserId and mToken are shared session state: login, loginThird and bind set both on success,
     * and getUserInfo() reloads both from the saved config.
     */
    private String       mUserId;
    private String       mToken;
    private String       mAppKey;
        
    private NetHandlerListener mListener;
    /**
     * Stores created Google Play orders until a verify call gets a server reply.
     */
    private TransDbHelper mDbHelper = null;

    /**
     * Work queue for verifyLeakGooglePay; the head at index 0 is always the order currently being
     * sent.
     */
    private List<TransInf> mLeakTrans = new ArrayList<TransInf>();
    /**
     * Orders from the current replay that got any server reply; handed to the listener once the
     * queue is empty.
     */
    private List<TransInf> mCheckedLeakTrans = new ArrayList<TransInf>();
                    

    /**
     * Returns null until a login, a bind or getUserInfo() has set the id.
     */
    public String getUserId()
    {
        return mUserId;
    }
    
    /**
     * Created with the no-argument Handler constructor, so messages run on the looper of the
     * thread that constructs NetHandler; getUserInfo(Context) posts saved user config here from
     * its worker thread.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    // A blank config posts nothing, but this check keeps the parser away from an
                    // empty object as well.
                    if (msg.obj != null && !"".equals(msg.obj))
                    {
                        Log.d("TAG", "用户信息：已读取");
                        // onUserInfo stops at the first missing key, so a config lacking any key
                        // read before "token" yields a UserInfo whose token was never set.
                        UserInfo user = onUserInfo((String) msg.obj);
                        String token = user.getToken();
                        Log.d("TAG", "token：" + (token == null ? "null" : "***"));
                        // Logout needs a real token; a null or empty one ends the handling here
                        // with no listener call.
                        if (token != null && !"".equals(token))
                        {
                            logOut(token,user.getUsertype());
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The Volley queue and database helper are made once here and reused by every request and by
     * the order bookkeeping.
     */
    public NetHandler(Context activity, String appId, String appKey,  NetHandlerListener listener)
    {
        this.activity = activity;
        this.mListener = listener;
        this.mAppId = appId;
        this.mAppKey = appKey;

        mDbHelper = new TransDbHelper(activity);
        mQueue = Volley.newRequestQueue(activity);

        try {
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            // Only the SERVER_URL metadata entry changes the base address; if the package lookup
            // fails, the default above stays in use.
            BASE_URL = info.metaData.getString("SERVER_URL");
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends method "1" with device details; the listener gets true only for a reply whose code is
     * 1, and false for any other code, an unparsable body or a network error. If building the
     * parameters throws, no request is sent and the listener is never called.
     */
    public void init(Activity activity)
    {
        try
        {
            JSONObject obj = new JSONObject();
            obj.put("version", APP_VER);
            obj.put("method", "1");
            obj.put("app", getPhoneInfo(activity));
            obj.put("ip", DeviceInfo.getIP());
            obj.put("mac", DeviceInfo.getWlanMac(activity));
            String url = getUrl(BASE_URL + "/api/v1/Initialize.ashx", obj.toString());
            Log.d("TAG", "InitURL:" + obj.toString());
            StringRequest request = new StringRequest(Method.GET, url, new Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    Log.d("JoySdk", response);
                    try
                    {
                        JSONObject json = new JSONObject(response);
                        int code = json.getInt("code");
                        if(code==1)
                        {
                            mListener.onNetInitFinished(true);
                        }
                        else
                        {
                            mListener.onNetInitFinished(false);
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        mListener.onNetInitFinished(false);
                    }
                }
            },
            new ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    Log.d("JoySdk", error.toString());
                    mListener.onNetInitFinished(false);
                }
            });
            // Tags let callers cancel requests by group through the queue; the login, bind and
            // third-party calls share "login", and both order calls share "order".
            request.setTag("init");
            // Volley waits 30 s for the first attempt and retries once; the 1.0 backoff multiplier
            // adds the current timeout again, so the retry waits 60 s.
            request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 1, 1.0f));
            mQueue.add(request);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Quick login keyed on the device id from getDeviceId (method "30"); it needs no saved
     * account.
     */
    public void login(Activity activity)
    {
        try
        {
            JSONObject obj = new JSONObject();
            obj.put("version", APP_VER);
            obj.put("method", "30");
            obj.put("deviceid", getDeviceId(activity));
            obj.put("mobile", getPhoneInfo(activity));
            obj.put("ip", DeviceInfo.getIP());
            obj.put("mac", DeviceInfo.getWlanMac(activity));
            String url = getUrl(BASE_URL + "/api/v1/QuickLogin.ashx", obj.toString());
            Log.d("TAG", "login url:" + url);
            StringRequest request = new StringRequest(Method.GET, url, new Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    Log.d("JoySdk", response);
                    try
                    {
                        JSONObject json = new JSONObject(response);
                        int code = json.getInt("code");
                        if(code==1)
                        {
                            mToken = json.getString("token");
                            mUserId = json.getString("accountid");
                            // Saving the whole reply is what lets getUserInfo() and the logout
                            // handler read token, accountid and the other user fields later.
                            FileUtils.writeUserConfig(activity,response);
                            mListener.onNetLoginFinished(true);
                        }
                        else
                        {
                            mListener.onNetLoginFinished(false);
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        mListener.onNetLoginFinished(false);
                    }
                }
            },
            new ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    Log.d("JoySdk", error.toString());
                    mListener.onNetLoginFinished(false);
                }
            });
            request.setTag("login");
            request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 1, 1.0f));
            mQueue.add(request);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Third-party login (method "29", action "1") with the provider account id in "other" and an
     * empty platformid; on success it handles the reply exactly as login does, including saving
     * it.
     */
    public void loginThird(final Activity activity, final int accountType, String openid)
    {
        try
        {
            JSONObject obj = new JSONObject();
            obj.put("version", APP_VER);
            obj.put("method", "29");
            obj.put("type", accountType + "");
            obj.put("code", "1");
            obj.put("other", openid);
            obj.put("action", "1");
            obj.put("platformid", "");
            obj.put("mobile", getPhoneInfo(activity));
            obj.put("ip", DeviceInfo.getIP());
            obj.put("mac", DeviceInfo.getWlanMac(activity));
            
            Log.d("TAG", "请求参数："+ obj.toString());
            
            String url = getUrl(BASE_URL + "/api/v1/ThirdVerify.ashx", obj.toString());
            Log.d("JoySdk", "URL:" + url);
            StringRequest request = new StringRequest(Method.GET, url, new Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    Log.d("JoySdk", "response:" + response);
                    try
                    {
                        JSONObject json = new JSONObject(response);
                        int code = json.getInt("code");
                        if(code==1)
                        {
                            mToken = json.getString("token");
                            mUserId = json.getString("accountid");  
                            FileUtils.writeUserConfig(activity,response);
                            mListener.onNetLoginFinished(true);
                        }
                        else
                        {
                            mListener.onNetLoginFinished(false);
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        mListener.onNetLoginFinished(false);
                    }
                }
            },
            new ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    Log.d("JoySdk", "error URL:"+error.toString());
                    mListener.onNetLoginFinished(false);
                }
            });
            request.setTag("login");
            request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 1, 1.0f));
            mQueue.add(request);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    
    /**
     * Same endpoint and method as loginThird, but action "2" with platformid set to the current
     * mUserId, so an earlier login must have set the id. On Android, putting a null value removes
     * the key, so with no id the request carries no platformid field.
     */
    public void bind(Activity activity, final int accountType, String openid)
    {
        try
        {
            JSONObject obj = new JSONObject();
            obj.put("version", APP_VER);
            obj.put("method", "29");
            obj.put("type", accountType + "");
            obj.put("code", "1");
            obj.put("other", openid);
            obj.put("action", "2");                                     //action (1登录、2绑定)
            obj.put("platformid", mUserId);
            obj.put("mobile", getPhoneInfo(activity));
            obj.put("ip", DeviceInfo.getIP());
            obj.put("mac", DeviceInfo.getWlanMac(activity));
            String url = getUrl(BASE_URL + "/api/v1/ThirdVerify.ashx", obj.toString());
            System.out.println("bind(Activity activity, final int accountType, String openid) :" + url);
            StringRequest request = new StringRequest(Method.GET, url, new Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    Log.d("JoySdk", response);
                    try
                    {
                        JSONObject json = new JSONObject(response);
                        int code = json.getInt("code");
                        if(code==1)
                        {
                            // Unlike the login paths, a bind reply is not saved, so the new token
                            // and id live only in memory until the next login or getUserInfo()
                            // call.
                            mToken = json.getString("token");
                            mUserId = json.getString("accountid");
                            mListener.onNetBindFinished(true, response, accountType);
                        }
                        else
                        {
                            mListener.onNetBindFinished(false, response, accountType);
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        // Parse failures and network errors pass an empty string instead of the
                        // reply body.
                        mListener.onNetBindFinished(false, "", accountType);
                    }
                }
            },
            new ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    Log.d("JoySdk", error.toString());
                    mListener.onNetBindFinished(false, "", accountType);
                }
            });
            request.setTag("login");
            request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 1, 1.0f));
            mQueue.add(request);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Asks the server to create an order (method "46") for the product, sending the caller's ext
     * data Base64-encoded as "self". The token is first reloaded from the saved config, so a saved
     * login is expected.
     */
    public void getGooglePayOrder(Activity activity, final TransInf transInf)
    {
        try
        {
            getUserInfo();
            JSONObject obj = new JSONObject();
            obj.put("version", APP_VER);
            obj.put("method", "46");
            obj.put("token", mToken);
            obj.put("productid", transInf.sku);
            obj.put("self", SysUtils.getBase64Encode(transInf.ext));
            obj.put("mobile", getPhoneInfo(activity));
            obj.put("ip", DeviceInfo.getIP());
            obj.put("money", transInf.priceAmountMicros);
            obj.put("currency", transInf.priceCurrencyCode);
            obj.put("mac", DeviceInfo.getWlanMac(activity));
            String url = getUrl(BASE_URL + "/api/v1/GoogleCreateOrder.ashx", obj.toString());
            Log.d("TAG", "getGooglePayOrder url:"+url);
            StringRequest request = new StringRequest(Method.GET, url, new Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    Log.d("JoySdk", "getGooglePayOrder:" + response);
                    // The listener gets a fresh copy rather than the caller's object; its order
                    // field is not copied from transInf and is filled only from a successful
                    // reply.
                    TransInf tmpInf = new TransInf();
                    tmpInf.description = transInf.description;
                    tmpInf.ext = transInf.ext;
                    tmpInf.googleOrder = transInf.googleOrder;
                    tmpInf.googlePurchaseData = transInf.googlePurchaseData;
                    tmpInf.googleSignature = transInf.googleSignature;
                    tmpInf.price = transInf.price;
                    tmpInf.priceAmountMicros = transInf.priceAmountMicros;
                    tmpInf.priceCurrencyCode = transInf.priceCurrencyCode;
                    tmpInf.sku = transInf.sku;
                    tmpInf.title = transInf.title;
                    tmpInf.type = transInf.type;
                    try
                    {
                        JSONObject json = new JSONObject(response);
                        int code = json.getInt("code");
                        if(code == 1)
                        {
                            String order = json.getString("order");
                            tmpInf.order = order;
                            // The order is stored before the listener runs, so a purchase that
                            // never reaches verifyGooglePay stays on disk for verifyLeakGooglePay
                            // to replay.
                            mDbHelper.insert(tmpInf);
                            mListener.onNetGooglePayOrderFinished(true, tmpInf);
                        }
                        else
                        {
                            mListener.onNetGooglePayOrderFinished(false, tmpInf);
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        mListener.onNetGooglePayOrderFinished(false, tmpInf);
                    }
                }
            },
            new ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    Log.d("JoySdk", error.toString());
                    TransInf tmpInf = new TransInf();
                    tmpInf.description = transInf.description;
                    tmpInf.ext = transInf.ext;
                    tmpInf.googleOrder = transInf.googleOrder;
                    tmpInf.googlePurchaseData = transInf.googlePurchaseData;
                    tmpInf.googleSignature = transInf.googleSignature;
                    tmpInf.price = transInf.price;
                    tmpInf.priceAmountMicros = transInf.priceAmountMicros;
                    tmpInf.priceCurrencyCode = transInf.priceCurrencyCode;
                    tmpInf.sku = transInf.sku;
                    tmpInf.title = transInf.title;
                    tmpInf.type = transInf.type;
                    mListener.onNetGooglePayOrderFinished(false, tmpInf);
                }
            });
            request.setTag("order");
            request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 1, 1.0f));
            mQueue.add(request);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Sends the Google purchase data and signature with the server order id (method "47") after
     * reloading the token from the saved config.
     */
    public void verifyGooglePay(Activity activity,final TransInf transInf)
    {
        try
        {
            getUserInfo();
            JSONObject obj = new JSONObject();
            obj.put("version", APP_VER);
            obj.put("method", "47");
            obj.put("token", mToken);
            obj.put("order", transInf.order);
            obj.put("productid", transInf.sku);
            obj.put("money", transInf.priceAmountMicros);
            obj.put("currency", transInf.priceCurrencyCode);
            obj.put("datasignature", transInf.googleSignature);
            obj.put("purchasedata", transInf.googlePurchaseData);
            obj.put("mobile", getPhoneInfo(activity));
            obj.put("ip", DeviceInfo.getIP());
            obj.put("mac", DeviceInfo.getWlanMac(activity));
            String url = getUrl(BASE_URL + "/api/v1/GoogleVerifyReceipt.ashx", obj.toString());
            Log.d("TAG", "verifyGooglePay url:"+url);
            StringRequest request = new StringRequest(Method.GET, url, new Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    Log.d("JoySdk", response);
                    try
                    {
                        // The stored order is removed as soon as any reply arrives, before the
                        // code is parsed, so failed codes and unparsable bodies also drop it; only
                        // a network error keeps it on disk for a later replay.
                        mDbHelper.remove(transInf);
                        JSONObject json = new JSONObject(response);
                        int code = json.getInt("code");
                        if(code==1)
                        {
                            mListener.onNetVerifyGooglePayFinished(true, transInf);
                        }
                        else
                        {
                            mListener.onNetVerifyGooglePayFinished(false, transInf);
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        mListener.onNetVerifyGooglePayFinished(false, transInf);
                    }
                }
            },
            new ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    Log.d("JoySdk", error.toString());
                    mListener.onNetVerifyGooglePayFinished(false, transInf);
                }
            });
            request.setTag("order");
            request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 1, 1.0f));
            mQueue.add(request);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Starts a replay: clears the reported list, loads every stored order into the queue, and
     * reports an empty list at once when nothing is stored. Both lists are fields, so starting a
     * second replay while one runs would clear and replace them.
     */
    public void verifyLeakGooglePay(Activity activity, List<TransInf> transInfs)
    {
        mCheckedLeakTrans.clear();
        mLeakTrans = mDbHelper.select();
        if(mLeakTrans.size()==0)
        {
            mListener.onNetVerifyLeakGooglePayFinished(mCheckedLeakTrans); 
        }
        else
        {
            // Replay proceeds one request at a time; each reply or error calls the single-argument
            // overload again for the next head.
            verifyLeakGooglePay(activity);                       
        }
    }
    
    /**
     * Sends the head order with the token already in memory, adding the Google order id as
     * channelorderid. Example: with stored orders A, B, C, where A and C get replies and B gets a
     * network error, the listener finally receives [A, C], and B is left in the database for the
     * next run.
     */
    public void verifyLeakGooglePay(final Activity activity)
    {
        try
        {
            // Also the end of the recursion: once every queued order has had a reply or an error,
            // the checked list goes to the listener.
            if(mLeakTrans.size()==0)
            {
                mListener.onNetVerifyLeakGooglePayFinished(mCheckedLeakTrans);
            }
            else
            {
                JSONObject obj = new JSONObject();
                obj.put("version", APP_VER);
                obj.put("method", "47");
                obj.put("token", mToken);
                obj.put("order", mLeakTrans.get(0).order);
                obj.put("productid", mLeakTrans.get(0).sku);
                obj.put("money", mLeakTrans.get(0).priceAmountMicros);
                obj.put("currency", mLeakTrans.get(0).priceCurrencyCode);
                obj.put("channelorderid", mLeakTrans.get(0).googleOrder);
                obj.put("datasignature", mLeakTrans.get(0).googleSignature);
                obj.put("purchasedata", mLeakTrans.get(0).googlePurchaseData);
                obj.put("mobile", getPhoneInfo(activity));
                obj.put("ip", DeviceInfo.getIP());
                obj.put("mac", DeviceInfo.getWlanMac(activity));
                String url = getUrl(BASE_URL + "/api/v1/GoogleVerifyReceipt.ashx", obj.toString());
                Log.d("TAG", "verifyLeakGooglePay url:"+url);
                StringRequest request = new StringRequest(Method.GET, url, new Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        Log.d("JoySdk", response);
                        // Any reply counts as checked, whatever its code, so the order leaves both
                        // the database and the queue.
                        mDbHelper.remove(mLeakTrans.get(0));
                        mCheckedLeakTrans.add(mLeakTrans.get(0));
                        mLeakTrans.remove(0);
                        verifyLeakGooglePay(activity);  
                    }
                },
                new ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Log.d("JoySdk", error.toString());
                        // A network error drops the order only from the in-memory queue; it stays
                        // in the database and is not reported as checked.
                        mLeakTrans.remove(0);
                        verifyLeakGooglePay(activity);  
                    }
                });
                request.setTag("order");
                request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 1, 1.0f));
                mQueue.add(request);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds one semicolon-separated "key:value" string of package, version, screen size, build
     * and device id values; it is sent as "app" or "mobile" in every platform request.
     */
    public String getPhoneInfo(Activity activity)
    {
        DisplayMetrics dm = new DisplayMetrics();
        // Screen size comes from the activity's window manager, which is why this needs an
        // Activity rather than a plain Context.
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        StringBuilder sb = new StringBuilder();
        try
        {
            sb.append("packagename:" + activity.getPackageName());
            // If the package lookup throws here, the result holds only the packagename pair
            // appended before it.
            sb.append(";versionCode:" + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);
            sb.append(";versionName:" + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
            sb.append(";widthPixels:" + dm.widthPixels);
            sb.append(";heightPixels:" + dm.heightPixels);
            sb.append(";brand:" + Build.BRAND);
            sb.append(";device:" +getDeviceId(activity));
            sb.append(";time:" + Build.TIME);
            sb.append(";version.release:" + Build.VERSION.RELEASE);
            sb.append(";version.sdk:" + Build.VERSION.SDK);
            sb.append(";version.sdk_int:" + Build.VERSION.SDK_INT);
        }
        catch (NameNotFoundException e)
        {
            e.printStackTrace();
        }
        String phoneinfo = sb.toString();
        // Longer strings are cut to their first 299 characters; for example a 350-character string
        // comes back with 299.
        if(phoneinfo.length() > 300)
        {
            phoneinfo = phoneinfo.substring(0,299);
        }
        return phoneinfo;
    }

    /**
     * Produces base?appid=ID&data=ENC&sign=MD5(appKey + appId + ENC), where ENC is the URL-encoded
     * JSON, so the server must hash the same encoded text and not the raw JSON. Any exception
     * while building returns an empty string, since signedUrl is assigned only after the signature
     * is appended.
     */
    public String getUrl(String url, String data)
    {
        StringBuilder sb = new StringBuilder();
        String signedUrl = "";
        try
        {
            sb.append(url).append("?").append("appid=").append(mAppId).append("&data=").append(SysUtils.getURLEncode(data)).append("&sign=");
            String str = mAppKey + mAppId + SysUtils.getURLEncode(data);
            sb.append(SysUtils.getMD5(str));
            signedUrl = sb.toString();
            Log.d("JoySdk", signedUrl);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return signedUrl;
    }
  
    /**
     * Tries the phone's device id, then subscriber id, then SIM serial, then Wi-Fi MAC, then
     * Android ID, and stops at the first value that is not empty or the text "null".
     */
    public String getDeviceId(Context activity)
    { 
        System.out.println("到这里了");
        TelephonyManager tm = null;
        String ID = ""; 
        try
        { 
            //获得系统属性    Deviceid
            tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE); 
            ID = tm.getDeviceId(); 
            // A null device id passes both checks in this try block, so it skips the subscriber
            // and SIM lookups and goes straight to the MAC step in finally.
            if ("".equals(ID) || "null".equalsIgnoreCase(ID))
            {
                //获得系统属性    IMSI
                ID = tm.getSubscriberId();         
            }
            if ("".equals(ID) || "null".equalsIgnoreCase(ID))
            {
                //获得系统属性    ICCID
                ID = tm.getSimSerialNumber();         
            }
       }   
       catch(Exception e)
       {
           // 读取失败时由finally回退到MAC或AndroidID
       }  
       finally  
       { 
           // The finally block also treats null as missing, and it runs after any exception from
           // the telephony calls, such as a missing phone-state permission.
           if (ID == null || "".equals(ID) || "null".equalsIgnoreCase(ID))
           {
               ID = DeviceInfo.getWlanMac(activity);
           }
           if (ID == null || "".equals(ID) || "null".equalsIgnoreCase(ID))
           {
               ID = DeviceInfo.getAndroidID(activity);
           }                  
       }
       System.out.println("deviceid-------------------------" + ID);
       return ID;
   } 

    
    /**
     * 用户注销
     * 
     * @param token
     * @param userType
     */
    private void logOut(String token,final int userType)
    {

        // Method "8" with the given token; the userType argument is used only after a successful
        // reply.
        try
        {
            JSONObject obj = new JSONObject();
            obj.put("version", APP_VER);
            obj.put("method", "8");
            obj.put("token", token);

            String url = getUrl(BASE_URL + "/api/v1/Logout.ashx", obj.toString());
            // log
            Log.d("TAG", "loginOut(String token)");

            StringRequest request = new StringRequest(Method.GET, url, new Listener<String>()
            {

                @Override
                public void onResponse(String response)
                {

                    Log.d("JoySdk", response);

                    try
                    {
                        JSONObject json = new JSONObject(response);

                        int code = json.getInt("code");

                        if (code == 1)
                        {
                            Log.d("TAG", "账号注销成功");
                            // The listener runs before the Facebook logout and the deletion of
                            // saved user data below, so code it runs synchronously can still read
                            // the saved config.
                            mListener.onNetLogOutFinished(true);
                            //第三方登录退出请求
                            if(userType==6){
                                LoginManager.getInstance().logOut();
                            }
                            //清空本地保存数据，用户信息
                            FileUtils.deleteFile(activity);

                        }
                        else
                        {
                            mListener.onNetLogOutFinished(false);
                            Log.d("TAG", json.getString("message"));
                        }

                    }
                    catch (JSONException e)
                    {

                        e.printStackTrace();
                        mListener.onNetLogOutFinished(false);
                    }
                }
            }, new ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {

                    Log.d("JoySdk", error.toString());
                    mListener.onNetLogOutFinished(false);
                }
            });
            request.setTag("logout");
            request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 1, 1.0f));
            mQueue.add(request);

        }
        catch (JSONException e)
        {

            e.printStackTrace();
        }

    }
    
    /**
     * 获取用户信息
     */
    public void getUserInfo(final Context activity)
    {
        // Reads the saved config on a worker thread so file access stays off the caller's thread,
        // then hands it to mHandler, which logs that user out. An empty or missing config posts
        // nothing, so no listener call follows.
        new Thread(new Runnable()
        {
            public void run()
            {
                String userStr = FileUtils.readUserConfig(activity);
                if (userStr != null && !"".equals(userStr))
                {
                    Message msg = new Message();
                    msg.obj = userStr;
                    msg.what = 1;
                    mHandler.sendMessage(msg);
                }

            }
        }).start();
    }
    
    /**
     * Keys are read in a fixed order and parsing stops at the first missing or mistyped one, so
     * the returned object is never null but may be only partly filled.
     */
    public UserInfo onUserInfo(String userStr)
    {
        UserInfo mUserInfo = new UserInfo();

        try
        {
            JSONObject json = new JSONObject(userStr);
            mUserInfo.setCode(json.getInt("code"));
            mUserInfo.setEmail(json.getString("email"));
            mUserInfo.setIsbind(json.getInt("isbind"));
            mUserInfo.setIsbindemail(json.getInt("isbindemail"));
            mUserInfo.setMessage(json.getString("message"));
            mUserInfo.setMobile(json.getString("mobile"));
            mUserInfo.setNickname(json.getString("nickname"));
            mUserInfo.setRealaccountname(json.getString("realaccountname"));
            mUserInfo.setAccountid(json.getString("accountid"));
            mUserInfo.setToken(json.getString("token"));
            mUserInfo.setUsertype(json.getInt("usertype"));

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return mUserInfo;
    }
    //游戏服务器登录
    public void login(final String appId,String gameId,final String channel,String gameKey,String loginUrl,final JoySdkListener listener)
    {   
        // Game-server login against the caller's loginUrl, not BASE_URL and not signed by getUrl:
        // sign is MD5 of CHANNEL_NAME + appId + gameId + gameKey, uid is the current mUserId, and
        // sessionid is empty.
        HashMap<String, String> params = new HashMap<String, String>();   
        params.put("channel", CHANNEL_NAME);
        params.put("appid", appId);
        params.put("gameid", gameId);
        params.put("uid", mUserId);
        params.put("sessionid", "");  
        params.put("sign", SysUtils.getMD5(CHANNEL_NAME + appId + gameId + gameKey));

        StringBuilder sb = new StringBuilder(loginUrl);
        sb.append("?");
        // HashMap gives no fixed order, so the order of query parameters may vary from run to run;
        // each value is URL-encoded.
        Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry<String, String> entry = iter.next();
            String key = entry.getKey();
            String val = entry.getValue();
            sb.append(key).append("=").append(SysUtils.getURLEncode(val)).append("&");
        }
        // Each pair ends with '&', so the last character is always a trailing '&' to drop, for
        // example "a=1&b=2&" becomes "a=1&b=2".
        sb.delete(sb.length() - 1, sb.length());
        Log.d(TAG, "req: " + sb.toString());

        StringRequest request = new StringRequest(Method.GET, sb.toString(), new Listener<String>()
        {
            public void onResponse(String response)
            {
                Log.d(TAG, "rsp: " + response);
                try
                {
                    JSONObject result = new JSONObject(response);
                    // getString coerces non-string values, so a numeric code of 1 also compares
                    // equal to "1".
                    String code = result.getString("code");
                    // Both the failure and success replies carry userid and the caller's channel
                    // argument, while the session object below carries CHANNEL_NAME.
                    result.put("userid", mUserId);
                    result.put("channel", channel);
                    if (!code.equals("1"))
                    {
                        result.put("session", "");
                        result.put("msg", "fail");
                        listener.onFinished(JoyCode.LOGIN_FAIL, result.toString());
                        return;
                    }
                    // session字段: channel, appid, platformid, name, avatar, sex, area, nick, logintime, cpinfo, sign
                    JSONObject json = new JSONObject();
                    // The session keeps its fixed field order with blank profile fields; only
                    // logintime and sign come from the reply, and a missing one sends control to
                    // the catch below.
                    json.put("channel", CHANNEL_NAME);
                    json.put("appid", appId);
                    json.put("platformid", mUserId);
                    json.put("name", "");
                    json.put("avatar", "");
                    json.put("sex", "");
                    json.put("area", "");
                    json.put("nick", "");
                    json.put("logintime", result.getString("logintime"));
                    json.put("cpinfo", "");
                    json.put("sign", result.getString("sign"));
                    // The session JSON is Base64-encoded and returned under "session" next to the
                    // server's own fields.
                    String session = SysUtils.getBase64Encode(json.toString());
                    result.put("session", session);
                    result.put("msg", "success");
                    listener.onFinished(JoyCode.LOGIN_SUCCESS, result.toString());
                }
                catch (Exception e)
                {
                    // Re-parses the reply to report the failure; if the body is not JSON at all
                    // this parse throws too, and the listener gets no call.
                    try
                    {
                        JSONObject json = new JSONObject(response);
                        json.put("session", "");
                        json.put("msg", "fail");
                        json.put("error", e.toString());
                        listener.onFinished(JoyCode.LOGIN_FAIL, json.toString());
                    }
                    catch (JSONException e1)
                    {
                        e1.printStackTrace();
                    }               
                }
            }
        }, new ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.d(TAG, "rsp: " + error.getMessage());
                try
                {
                    // A network error gets a fresh object holding only msg and error, with no
                    // userid, channel or session.
                    JSONObject json = new JSONObject();
                    json.put("msg", "fail");
                    json.put("error", error.toString());
                    listener.onFinished(JoyCode.LOGIN_FAIL, json.toString()); 
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }              
            }
        });

        // Unlike the platform calls, this request gets no tag, so it cannot be cancelled by tag.
        request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 1, 1.0f));
        mQueue.add(request);
    }
    
    /**
     * 获取联网的token和accountid
     */
    public void getUserInfo()
    {
        // Reads the saved config synchronously on the caller's thread. A JSONException keeps
        // earlier values; since token is read before accountid, a config lacking only accountid
        // updates mToken but leaves the old mUserId.
        try
        {
            String response = FileUtils.readUserConfig(activity);
            JSONObject json = new JSONObject(response);
            mToken = json.getString("token");
            mUserId = json.getString("accountid");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

}
