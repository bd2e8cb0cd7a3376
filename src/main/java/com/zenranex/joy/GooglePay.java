/*
 * Wraps an IabHelper billing helper to set up Google Play in-app billing, look up product prices,
 * buy and consume items, and recover owned items that were never consumed, reporting every outcome
 * through a GooglePayListener. Bought and recovered items are written to a TransDbHelper store
 * before they are consumed. init must finish before the other calls, and the host activity must
 * forward onActivityResult so the purchase flow started with request code 10001 can complete. A
 * second pay overload first asks an order server for an order over Volley, then starts a
 * product-details query or opens the Play Store.
 */
package com.zenranex.joy;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.android.third.SysUtils;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.pay.IabHelper;
import com.google.pay.IabResult;
import com.google.pay.Inventory;
import com.google.pay.Purchase;
import com.google.pay.SkuDetails;
import com.utils.FileUtils;
import com.utils.JOYToastUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePay {

    /**
     * Sent as the "channel" parameter and used as the first part of the string that is hashed into
     * the order request's sign.
     */
    public static final String CHANNEL_NAME = "haiwai";
    private String TAG = "GooglePay";
    /**
     * Set to null by onDestroy.
     */
    private IabHelper mHelper;
    private Context mContext;
    /**
     * The single purchase in flight: pay sets it and the purchase callback fills and reports it,
     * so a second pay before the first finishes overwrites it.
     */
    private TransInf mCurTrans = null;
    private TransDbHelper mDbHelper = null;
    private GooglePayListener mListener;
    /**
     * Skus given to the latest queryInventoryAsync call; the inventory callback reads them, so a
     * new call before the callback arrives replaces them.
     */
    private ArrayList<String> mCurQuerySkus = new ArrayList<>();
    /**
     * Recovered purchases built by the inventory callback; this same list object is handed to the
     * listener and is cleared by the next queryInventoryAsync call.
     */
    private ArrayList<TransInf> mCurQueryTransInf = new ArrayList<>();

    private String mbase64PublicKey;

    public GooglePay(Context activity, String base64PublicKey, GooglePayListener listener) {
        mListener = listener;
        mContext = activity;
        mbase64PublicKey = base64PublicKey;
        mHelper = new IabHelper(activity, base64PublicKey);
        mDbHelper = new TransDbHelper(activity);
    }

    /**
     * 初始化google play支付环境
     */
    public void init() {
        mHelper.enableDebugLogging(false);

        try {
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        Log.d("JoySdk", "googlepay inited");
                        mListener.onGoogleInitFinished(true);
                    } else {
                        // Each failure code that has a toast explains itself through the toast
                        // text; the login code returns without notifying the listener, while every
                        // other failure falls through to the listener call below.
                        if (result.getResponse() == 3) {
                            JOYToastUtils.showToast(mContext, "Billing service unavailable on device.");
                        } else if (result.getResponse() == -1001) {
                            JOYToastUtils.showToast(mContext, "RemoteException while setting up in-app billing.");
                        } else if (result.getResponse() == 9) {
                            JOYToastUtils.showToast(mContext, "Please log in Google");
                            return;
                        }
                        Log.d("JoySdk", "googlepay init fail");
                        mListener.onGoogleInitFinished(true);
                    }
                }
            });
        } catch (Exception e) {
            // A throw from startSetup itself is reported the same way as a failed setup callback.
            Log.d("JoySdk", "googlepay init fail");
            mListener.onGoogleInitFinished(true);
            e.printStackTrace();
        }
    }

    /**
     * 查询单个商品详情
     */
    public void querySkuDetailsAsync(final String sku) {
        System.out.println("querySkuDetailsAsync(Activity activity, final String sku)");
        // The helper takes a list, so the one sku is wrapped in a single-element list.
        ArrayList<String> skulist = new ArrayList<String>();
        skulist.add(sku);
        Log.d("JoySdk", "mHelper:" + mHelper + "----skulist:" + skulist);
        try {
            mHelper.querySkuDetailsAsync(skulist, "inapp", new IabHelper.QuerySkuDetailsFinishedListener() {
                @Override
                public void onQuerySkuDetailsFinished(IabResult result, List<SkuDetails> skuDetails) {
                    System.out.println("querySkuDetailsAsync, " + skuDetails);
                    TransInf transInf = new TransInf();
                    // Set before the result is checked so that a failure report still names the
                    // product.
                    transInf.sku = sku;
                    if (result.isFailure()) {
                        mListener.onGoogleQuerySkuDetailsFinished(false, transInf);
                    } else {
                        Log.d("JoySdk", "querySkuDetailsAsync, " + skuDetails.get(0).toString());
                        // Converts micros to currency units, e.g. 990000 becomes 0.99 and 5000000
                        // becomes 5; dividing by a power of ten always has an exact result, so
                        // divide without a scale cannot throw here.
                        final BigDecimal priceAmount = new BigDecimal(skuDetails.get(0).getPriceAmountMicros()).divide(new BigDecimal(1000000));

                        transInf.description = skuDetails.get(0).getDescription();
                        transInf.price = skuDetails.get(0).getPrice();
                        // Replaces the requested sku with the one the store returned.
                        transInf.sku = skuDetails.get(0).getSku();
                        transInf.title = skuDetails.get(0).getTitle();
                        transInf.type = skuDetails.get(0).getType();
                        // Despite the field name, this holds the amount in currency units, not
                        // micros.
                        transInf.priceAmountMicros = priceAmount.toString();
                        transInf.priceCurrencyCode = skuDetails.get(0).getPriceCurrencyCode();

                        mListener.onGoogleQuerySkuDetailsFinished(true, transInf);
                        System.out.println("querySkuDetailsAsync(Activity activity, final String sku):" + priceAmount.toString());
                    }
                }
            });
        } catch (Exception e1) {
            // A synchronous throw from the helper is reported as a failure carrying only the sku.
            TransInf transInf = new TransInf();
            transInf.sku = sku;
            mListener.onGoogleQuerySkuDetailsFinished(false, transInf);
        }
    }

    /**
     * 查询多个商品详情
     */
    public void queryAllSkuDetailsAsync(List<String> skulist) {
        System.out.println("queryAllSkuDetailsAsync(Activity activity, final String sku)");
        Log.d("JoySdk", "mHelper:" + mHelper + "----skulist:" + skulist);
        try {
            mHelper.querySkuDetailsAsync(skulist, "inapp", new IabHelper.QuerySkuDetailsFinishedListener() {
                @Override
                public void onQuerySkuDetailsFinished(IabResult result, List<SkuDetails> skuDetails) {
                    System.out.println("querySkuDetailsAsync, " + result.getMessage());

                    if (!result.isFailure()) {
                        ArrayList<TransInf> details = new ArrayList<>();
                        // One TransInf per returned product, in the order the helper lists them,
                        // with the same micros-to-units conversion as the single query.
                        for (SkuDetails skudetail : skuDetails) {
                            final BigDecimal priceAmount = new BigDecimal(skudetail.getPriceAmountMicros()).divide(new BigDecimal(1000000));
                            Log.d("JoySdk", "queryAllSkuDetailsAsync, " + skudetail.toString());
                            TransInf transInf = new TransInf();

                            transInf.description = skudetail.getDescription();
                            transInf.price = skudetail.getPrice();
                            transInf.sku = skudetail.getSku();
                            transInf.title = skudetail.getTitle();
                            transInf.type = skudetail.getType();
                            transInf.priceAmountMicros = priceAmount.toString();
                            transInf.priceCurrencyCode = skudetail.getPriceCurrencyCode();
                            details.add(transInf);
                            System.out.println("querySkuDetailsAsync(Activity activity, final String sku):" + priceAmount.toString());
                        }
                        mListener.onGoogleQueryAllSkuDetailsFinished(true, details);
                    } else {
                        // Failure is reported with an empty list rather than null, so listeners
                        // can iterate without a null check.
                        ArrayList<TransInf> details = new ArrayList<>();
                        mListener.onGoogleQueryAllSkuDetailsFinished(false, details);
                    }
                }
            });
        } catch (Exception e1) {
            ArrayList<TransInf> details = new ArrayList<>();
            mListener.onGoogleQueryAllSkuDetailsFinished(false, details);
        }
    }


    /**
     * 查询漏单
     */
    public void queryInventoryAsync(List<String> skuList) {
        try {
            // Both lists are reset before the new query, so results from an earlier query are
            // discarded here.
            mCurQuerySkus.clear();
            mCurQueryTransInf.clear();
            for (String sku : skuList) {
                mCurQuerySkus.add(sku);
            }
            // The helper returns the whole inventory; the callback keeps only the skus recorded
            // above.
            mHelper.queryInventoryAsync(mReceivedInventoryListener);
        } catch (Exception e) {
            Log.d("TAG", "queryInventoryAsync" + e.getMessage());
            mListener.onGoogleQueryInventoryFinished(false, mCurQueryTransInf);
        }
    }

    /**
     * google内购
     *
     * @param transInf
     */
    public void pay(Context activity, TransInf transInf) {
        try {
            mCurTrans = transInf;
            // The request code 10001 must match the check in onActivityResult, and ext travels
            // with the purchase as its developer payload.
            mHelper.launchPurchaseFlow((Activity) activity, mCurTrans.sku, 10001, mPurchaseFinishedListener, mCurTrans.ext);
        } catch (Exception e) {
            mListener.onGooglePayFinished(false, mCurTrans);
        }
    }


    /**
     * google内购回调
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            System.out.println("purchase, " + result.getMessage());
            // Every purchase result, including a cancelled one, shows its message as a toast.
            JOYToastUtils.showToast(mContext, "purchase, " + result.getMessage());

            if (result.isFailure()) {
                mListener.onGooglePayFinished(false, mCurTrans);
                return;
            }

            // Only a purchase of the requested sku is recorded and consumed; for any other sku no
            // listener call is made.
            if (purchase.getSku().equals(mCurTrans.sku)) {
                System.out.println("purchase, " + purchase.getOriginalJson() + ", " + purchase.getItemType());

                mCurTrans.googleOrder = purchase.getOrderId();
                mCurTrans.googleSignature = purchase.getSignature();
                // Overwrites ext with the payload the store returned.
                mCurTrans.ext = purchase.getDeveloperPayload();
                mCurTrans.googlePurchaseData = purchase.getOriginalJson();
                // The code relies on select returning an object whose sku is empty when no row
                // matches; a matching row is removed so the insert below replaces it.
                TransInf tran = mDbHelper.select(mCurTrans);
                if (!tran.sku.isEmpty()) {
                    mDbHelper.remove(mCurTrans);
                }
                // The record is saved before consuming, so the purchase data is kept even if the
                // consume step fails.
                mDbHelper.insert(mCurTrans);
                // Consuming lets the item be bought again; success is reported only once
                // consumption succeeds.
                mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                    @Override
                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                        System.out.println("consume, " + result.getMessage());

                        if (result.isSuccess()) {
                            mListener.onGooglePayFinished(true, mCurTrans);
                        } else {
                            mListener.onGooglePayFinished(false, mCurTrans);
                        }
                    }
                });
            }
        }
    };


    /**
     * google查询漏单回调
     */
    private IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d("JoySdk", "query inventory: " + result.getMessage());

            if (!result.isFailure()) {
                List<Purchase> purchases = new ArrayList<>();
                //解析查询结果
                for (String sku : mCurQuerySkus) {
                    TransInf trans = new TransInf();
                    if (inventory.hasDetails(sku)) {
                        SkuDetails detail = inventory.getSkuDetails(sku);
                        Log.d("JoySdk", detail.toString());
                        trans.description = detail.getDescription();
                        trans.price = detail.getPrice();
                        trans.sku = detail.getSku();
                        trans.title = detail.getTitle();
                        trans.type = detail.getType();
                        trans.priceAmountMicros = new BigDecimal(detail.getPriceAmountMicros()).divide(new BigDecimal(1000000)).toString();
                        trans.priceCurrencyCode = detail.getPriceCurrencyCode();
                    }

                    // Only skus that are owned are reported, stored and consumed; a sku with
                    // details but no purchase is dropped.
                    if (inventory.hasPurchase(sku)) {
                        Purchase purchase = inventory.getPurchase(sku);
                        Log.d("JoySdk", purchase.getOriginalJson());

                        trans.googleOrder = purchase.getOrderId();
                        trans.googleSignature = purchase.getSignature();
                        trans.ext = purchase.getDeveloperPayload();
                        trans.googlePurchaseData = purchase.getOriginalJson();

                        mCurQueryTransInf.add(trans);

                        purchases.add(purchase);
                        TransInf tran = mDbHelper.select(trans);
                        if (!tran.sku.isEmpty()) {
                            // Carries the order field of the stored record over to the new one so
                            // it survives the remove and insert.
                            trans.order = tran.order;
                            mDbHelper.remove(trans);
                        }

                        mDbHelper.insert(trans);


                        Log.d("TAG", "插入的漏单数据：" + trans);
                    }
                }

                // With nothing owned the query still counts as a success, reported with an empty
                // list and no consume call.
                if (mCurQueryTransInf.size() == 0) {
                    mListener.onGoogleQueryInventoryFinished(true, mCurQueryTransInf);
                    return;
                }

                mHelper.consumeAsync(purchases, new IabHelper.OnConsumeMultiFinishedListener() {
                    @Override
                    public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                        // The per-item consume results are not checked; success is reported once
                        // the batch call finishes.
                        mListener.onGoogleQueryInventoryFinished(true, mCurQueryTransInf);
                    }
                });
            } else {
                mListener.onGoogleQueryInventoryFinished(false, mCurQueryTransInf);
            }


        }
    };

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("onActivityResult:" + (data != null ? data.getDataString() : null));
        // Results with other request codes are ignored, so the host can forward every activity
        // result here.
        if (requestCode == 10001) {
            mHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public void onDestroy() {
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    /**
     * 判断是否安装google play服务
     */
    private boolean isGooglePlayInstalled(Context context) {
        try {
            // getApplicationInfo throws NameNotFoundException when the Play Store package is
            // absent, which maps to false.
            context.getPackageManager().getApplicationInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 跳转到google play
     */
    public void moveToGooglePlay(Context activity) {
        try {
            // When the Play Store is missing nothing happens; the toast only appears if starting
            // the activity throws.
            if (isGooglePlayInstalled(activity)) {
                Intent i = new Intent("com.google.android.finsky.VIEW_MY_DOWNLOADS");
                i.setComponent(new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity"));
                // NEW_TASK is set because the context passed in need not be an Activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(i);
            }
        } catch (Exception e) {
            JOYToastUtils.showToast(activity, "请安装google play");
        }
    }

    /**
     * Returns at once: the TransInf is filled later when the server answers, stays empty if the
     * config cannot be parsed, and null is returned when the account id is empty.
     */
    public TransInf pay(RequestQueue queue, String appId, String gameId, final String sku, String cpinfo,
                        String gameKey, String orderUrl, final Boolean isGooglePay, final int payType, final GooglePay googlePay) {
        final TransInf transInf = new TransInf();
        try {

            // The stored user config must be JSON with an "accountid" string; a missing key throws
            // JSONException, caught below.
            String userInfo = FileUtils.readUserConfig(mContext);
            final JSONObject user = new JSONObject(userInfo);

            final String userId = user.getString("accountid");
            if (!userId.isEmpty()) {
                final HashMap<String, String> param = new HashMap<String, String>();
                param.put("channel", CHANNEL_NAME);
                param.put("appid", appId);
                param.put("gameid", gameId);
                param.put("platformid", userId);
                param.put("productid", sku);
                // Count and both amounts are fixed: one item, money left at "0".
                param.put("productcount", "1");
                param.put("originalmoney", "0");
                param.put("money", "0");
                param.put("cpinfo", SysUtils.getBase64Encode(cpinfo));

                // The key is hashed but never sent, e.g. appId "1", gameId "2", user "u", sku "s",
                // key "k" give "haiwai12usk" before MD5.
                String p = CHANNEL_NAME + appId + gameId + userId + sku + gameKey;
                param.put("sign", SysUtils.getMD5(p));

                StringBuilder builder = new StringBuilder(orderUrl);
                builder.append("?");

                // HashMap iteration order is not fixed, so the query parameters may appear in any
                // order.
                Iterator<Map.Entry<String, String>> iter = param.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String> entry = iter.next();
                    String key = entry.getKey();
                    String value = entry.getValue();

                    builder.append(key).append("=").append(SysUtils.getURLEncode(value)).append("&");
                }

                // Removes the trailing "&"; the map always has entries, so the URL always ends
                // with one at this point.
                builder.delete(builder.length() - 1, builder.length());
                Log.d(TAG, "req: " + builder.toString());
                StringRequest request = new StringRequest(Request.Method.GET, builder.toString(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.d(TAG, "rsp: " + s);
                        try {
                            JSONObject jo = new JSONObject(s);
                            // A response without "order" throws, is caught, and leaves the
                            // TransInf empty without starting payment.
                            String order = jo.getString("order");
                            // The next step starts before the TransInf fields below are set; its
                            // outcome arrives later through the listener.
                            googlePay(googlePay, isGooglePay, payType, sku);
                            transInf.sku = sku;
                            transInf.ext = order;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Network errors are only logged; the caller gets no callback.
                        Log.d(TAG, "rsp: " + volleyError.getMessage());
                    }
                });
                // 30-second timeout with Volley's default retry count; a backoff multiplier of 1.0
                // keeps the timeout the same on each retry.
                request.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));

                queue.add(request);
            } else {

                return null;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return transInf;
    }

    /**
     * 监测google开关进行选择支付方式
     */
    private void googlePay(GooglePay googlePay, Boolean isGooglePay, int payType, String sku) {
        // Only payType 0 does anything; other values return without action.
        switch (payType) {
            case 0:
                // When true, looks up the product's details, reported through
                // onGoogleQuerySkuDetailsFinished; otherwise opens the Play Store downloads
                // screen.
                if (isGooglePay) {
                    googlePay.querySkuDetailsAsync(sku);
                } else {
                    googlePay.moveToGooglePlay(mContext);
                }
                break;
            default:
                break;
        }
    }
}
