/*
 * Singleton front end that sends a game's account, payment, sharing and friend requests to
 * Facebook, Google Pay, Google sign-in and a platform server helper, and returns every result to
 * one JoySdkListener as an action code plus a string, usually JSON. init must run first: it reads
 * manifest metadata, builds the helpers and starts a callback chain that ends in one INIT report.
 * The isBind flag is set before a third-party sign-in and decides later whether success goes to
 * bind or login. A purchase runs pay, sku details, platform order, Google purchase, server
 * verification, then PAY_SUCCESS or PAY_FAIL, and mTransInf carries the request's ext across those
 * steps.
 */
package com.zenranex.joy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.crash.CrashHandler;
import com.facebook.share.model.SharePhoto;
import com.google.authorize.GoogleAuthApp;
import com.google.authorize.HttpRequestResultListener;
import com.utils.Native2AsciiUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each helper is given this object as its listener, so every asynchronous result comes back
 * through the callback methods below.
 */
public class JoySdk implements FacebookListener, GooglePayListener,NetHandlerListener,HttpRequestResultListener{
	private Activity mActivity;
	private Facebook mFacebook;
	private GooglePay mGooglePay;
	private GoogleAuthApp mGoogleAuthAPP;
	private NetHandler mNetHandler;
	private TransInf mTransInf;
	private static RequestQueue mQueue=null;
	/**
	 * Set to false by login and true by bind before sign-in starts; onFbLoginFinished and
	 * onGoogleAuthResult read it to choose between bind and login.
	 */
	private boolean isBind = false;//是否为绑定操作
	/**
	 * Cleared only when Google init fails, and passed to GooglePay.pay.
	 */
	private boolean isGooglePay = true;//Google 支付是否可用
	/**
	 * Created lazily by getInstance; its helper fields stay null until init runs.
	 */
	private static JoySdk mJoySdk = null;
	private JoySdkListener mListener;
	
	/**
	 * Static configuration filled by readMetaData from the application's manifest metadata.
	 */
	private static String  mGameId="";
	private static String  mGamekey="";
	
	//应用对应的AppId与AppKey
	private static String mAppId="";
	private static String mAppKey="";
	private static String mLoginUrl="";
	private static String mOrderUrl="";
	private static String mChannel="";
	/**
	 * Replaced by the type given to init; it chooses which platforms start and in what order.
	 */
	private int initType = JoyCode.INIT;
	
	
	public static synchronized JoySdk getInstance() {
		if (mJoySdk == null) {
			mJoySdk = new JoySdk();
		}
		return mJoySdk;
	}
	
	
		
	/**
	 * readMetaData must run before NetHandler is built, because the constructor receives mAppId
	 * and mAppKey.
	 */
	public void init(Activity activity,int type, JoySdkListener listener) {
		this.mListener = listener;
		mActivity=activity;
		readMetaData();
		this.initType = type;
		
		mGoogleAuthAPP = new GoogleAuthApp(mActivity);
		mNetHandler=new NetHandler(activity, mAppId, mAppKey, this);
		mFacebook=new Facebook(activity,this);
		mGooglePay=new GooglePay(activity,"",this);
		
		CrashHandler.getInstance().setCustomCrashHanler(activity);
		mQueue=Volley.newRequestQueue(activity);
		// Starts the init chain; the listener hears nothing until the chain's last callback.
		initType();
	}
	
	
	/**
	 *初始化
	 */
	
	private  void initType() {
		// For INIT only Facebook starts here; Google Pay starts later from onFbInitFinished once
		// Facebook succeeds. A type matching no case starts nothing and never reports INIT.
		switch (initType) {
		case JoyCode.INIT_FB: //facebook
            mFacebook.init();
            break;
		case JoyCode.INIT_GOOGLE: //googleplay
			mGooglePay.init();
			break;
		case JoyCode.INIT: // 两个平台
			mFacebook.init();
			break;
		}
	}
	
	/**
	 * 做多平台初始化后得到 资源
	 * @param flag
	 */
	
	@Override
	public void onFbInitFinished(boolean flag) {
		if (flag) {
			// Whichever branch runs decides the next step: INIT_FB goes straight to the server
			// helper, INIT chains on to Google Pay. INIT_GOOGLE does nothing, because in that mode
			// Facebook is never started.
			switch (initType) {
			case JoyCode.INIT_FB: //facebook
				mNetHandler.init(mActivity);
				break;
			case JoyCode.INIT_GOOGLE: //googleplay
				break;
			case JoyCode.INIT: // 两个平台
				mGooglePay.init();
				break;
			}
		}else {
			mListener.onFinished(JoyCode.INIT, "fail");
		}
	}
	@Override
	public void onGoogleInitFinished(boolean flag) {
		// On failure the server helper is never started, so INIT fails and isGooglePay is left
		// false.
		if (flag) {
			mNetHandler.init(mActivity);
		}else {
			isGooglePay = false;
			mListener.onFinished(JoyCode.INIT, "onGoogleInitFinished fail");
		}
	}
	@Override
	public void onNetInitFinished(boolean flag) {
		if (flag) {
			mListener.onFinished(JoyCode.INIT, "success");
		}else {
			mListener.onFinished(JoyCode.INIT, "onNetInitFinished fail");
		}
	}
	/**
	 * 获取项目资源
	 */
	private void readMetaData(){
		// Each value is read by key from the manifest metadata through Native2AsciiUtils.
		mGameId = Native2AsciiUtils.getMetaData(mActivity, "ldGameId");
		mGamekey = Native2AsciiUtils.getMetaData(mActivity, "ldGameKey");
		mAppId = Native2AsciiUtils.getMetaData(mActivity, "appId");
		mAppKey = Native2AsciiUtils.getMetaData(mActivity, "appKey");
		mChannel = Native2AsciiUtils.getMetaData(mActivity, "channel");
		mLoginUrl = Native2AsciiUtils.getMetaData(mActivity, "loginVerifyUrl");
		mOrderUrl = Native2AsciiUtils.getMetaData(mActivity, "payRequestUrl");
	}
	
	
	
	
	public void login(Activity activity, int loginType)
	{
		isBind = false;
		// Types: 1 platform account, 3 Facebook, 4 Google. Any other value is ignored and no
		// callback follows.
		switch (loginType) {
		case 1 :  //平台账号
			mNetHandler.login(activity);
			break;

		case 3:// FACEBOOK
			// Logging out first makes the Facebook login start from a signed-out session.
			mFacebook.logout();
			mFacebook.login(activity);
			break;

		case 4: // google
			mGoogleAuthAPP.Login(this);
			break;
		}
	}
	
	public void logOut(){
		
		mNetHandler.getUserInfo(mActivity);
		mFacebook.logout();
	}
	
	/**
	 * No case exists for type 1, and unlike login there is no Facebook logout first.
	 */
	public void bind(Context activity,int bindType){
		isBind = true;
		switch (bindType) {

		case 3:// FACEBOOK
			mFacebook.login(activity);
			break;

		case 4: // google
			mGoogleAuthAPP.Login(this);
			break;
		}
	}
	
	
	
	 /**
	  * Only Google Pay is released here.
	  */
	 public void onDestroy(Context activity) {
		 if (mGooglePay != null) {
			 mGooglePay.onDestroy();
		}
		}
	 /**
	  * 回调处理
	  * @param requestCode
	  * @param resultCode
	  * @param data
	  * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	  */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
           //Facebook 进行回调
    	if (mFacebook != null) 
           mFacebook.onActivityResult(requestCode, resultCode, data);
           //GooglePlay
    	if (mGooglePay != null) 
           mGooglePay.onActivityResult(requestCode, resultCode, data);
    }
    
    /**********************************下面代码是进行账号信息处理**************************************************/
    
    

	/**
	 * facebook授权验证回调 如果成功就进入服务器验证
	 * @param flag
	 */
	
	@Override
	public void onFbLoginFinished(boolean flag) {
		Log.d("TAG"," mFacebook.getUserId():"+mFacebook.getUserId());
		// On success the Facebook user id goes to the server as account type 3. A failed bind
		// reports BIND_FAIL with plain "fail", while a failed login reports LOGIN_FAIL JSON
		// through doLoginResponse.
		if (flag) {
			//进入服务器验证   
			if (isBind) //绑定
				mNetHandler.bind(mActivity, 3, mFacebook.getUserId());
			else 
			mNetHandler.loginThird(mActivity,3,mFacebook.getUserId());
		} else {
			//验证失败
			if (isBind) {
				mListener.onFinished(JoyCode.BIND_FAIL, "fail");
			}else {
				doLoginResponse(false);
			}
		}
	}
	
	
	
	
	
	
	
	/**
	 *  查询商品 （有没有未消耗的库存商品）
	 */
	
	
	public void checkOngoingPurchases(List<String> skus)
	{
	// The results return in onGoogleQueryInventoryFinished, are checked by the server, and reach
	// the listener as ONGOING_PURCHASE.
	mGooglePay.queryInventoryAsync(skus);
	}
	
	
	
	
	
	
	/**查询商品信息
	 *
	 */
	
	public void querySkuDetails(List<String> skus){
		// The results return in onGoogleQueryAllSkuDetailsFinished and reach the listener as
		// QUERY_SKUS.
		mGooglePay.queryAllSkuDetailsAsync(skus);
	}
  
/**
 *  购买商品
 * @param sku  //商品的sku
 * @param cpinfo  //订单信息
 * @param stype   //支付类型
 */
	
	public void pay(String sku ,String cpinfo ,int stype ){
		// The returned request is kept so its ext can be copied onto the store's sku details in
		// onGoogleQuerySkuDetailsFinished.
		mTransInf = mGooglePay.pay(mQueue,mAppId,mGameId,sku,cpinfo,mGamekey,mOrderUrl,isGooglePay,stype,mGooglePay);
		
	}
	
	
	@Override
	public void onGoogleQuerySkuDetailsFinished(boolean flag,TransInf trans) {
		Log.d("TAG","获取到SDK订单请求信息："+ mTransInf);
		Log.d("TAG","获取到商品信息："+ trans);
		

		if (flag) {
			// The store's details do not carry the request's ext, so it is copied from the
			// TransInf that pay saved. This depends on pay having run first.
			trans.ext = mTransInf.ext;
			mNetHandler.getGooglePayOrder(mActivity, trans);
		}else {
			doPayResponse(false, trans.sku, trans.ext);
		}
		
	}
	
	

	@Override
	public void onGooglePayFinished(boolean flag, TransInf trans) {
		Log.d("TAG","获取到google支付后的订单信息："+ trans);
		System.out.println("onGooglePayFinished:"+trans.toString());
		if (flag) {
			// The server's verdict comes back in onNetVerifyGooglePayFinished.
			mNetHandler.verifyGooglePay(mActivity,trans);
		}else {
			doPayResponse(false, trans.sku, trans.ext);
		}
		
	}

	@Override
	public void onGoogleQueryInventoryFinished(boolean flag,List<TransInf> trans) {
		Log.d("TAG","去平台验证时所有漏单："+ trans.toString());
		// The list goes to server verification whatever flag says.
		mNetHandler.verifyLeakGooglePay(mActivity, trans);
	}
	
	/**
	 * 得到商品详细信息
	 * @param flag
	 * @param trans
	 */
	

	@Override
	public void onGoogleQueryAllSkuDetailsFinished(boolean flag,
			List<TransInf> trans) {
		try {
			JSONObject json=new JSONObject();
			JSONArray arr=new JSONArray();
			// The array is attached before it is filled, so a failed query still reports
			// {"skus":[]}.
			json.put("skus", arr);
			if (flag) {
		
			for (TransInf trans2 : trans) {
				JSONObject skuobj=new JSONObject();
				skuobj.put("description", trans2.description);
				skuobj.put("price", trans2.price);
				skuobj.put("sku", trans2.sku);
				skuobj.put("title", trans2.title);
				skuobj.put("type", trans2.type);
				skuobj.put("priceAmountMicros", trans2.priceAmountMicros);
				skuobj.put("priceCurrencyCode", trans2.priceCurrencyCode);
				arr.put(skuobj);
			}
			
			}
			Log.d("TAG"," json.toString():"+ json.toString());
			mListener.onFinished(JoyCode.QUERY_SKUS, json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
	}
	

	
	/**
	 * 服务器授权验证回调
	 * @param flag
	 */
	
	public void onNetLoginFinished(boolean flag){
		doLoginResponse(flag);
		
	}
	
	
	/**
	 * 绑定账号
	 */

	public void onNetBindFinished(boolean flag, String data, int bindType) {
			Log.d("TAG","onNetBindFinished："+ data);
			try {
				// If data is not valid JSON, the exception is only printed and the listener gets
				// no bind result.
				JSONObject json = new JSONObject(data);
				if (flag) {
					// Both branches add msg and accountType to the server's JSON; for example,
					// {"uid":"7"} becomes {"uid":"7","msg":"success","accountType":3}.
					json.put("msg", "success");
					json.put("accountType", bindType);
					mListener.onFinished(JoyCode.BIND_SUCCESS, json.toString());
				}else {
					json.put("msg", "fail");
					json.put("accountType", bindType);
					mListener.onFinished(JoyCode.BIND_FAIL, json.toString());
				}
				
				Log.d("TAG"," json.toString():"+ json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		
	}
	
	/**
	 * google 订单回调
	 */

	public void onNetGooglePayOrderFinished(boolean flag,TransInf trans) {
		Log.d("TAG","获取到平台订单信息："+ trans.toString());
		if (flag) {
			// The platform order is now known, so the Google purchase flow starts.
			mGooglePay.pay(mActivity, trans);
		}else {
			doPayResponse(false, trans.sku, trans.ext);
		}
	}
	
	//服务器回调
	public void onNetVerifyGooglePayFinished(boolean flag,TransInf trans) {
		// The request's ext is passed as the order field of the pay result.
		doPayResponse(flag,trans.sku,trans.ext);
	}
	
	
	public void onNetVerifyLeakGooglePayFinished( List<TransInf> trans){

		try {
			JSONObject result=new JSONObject();
			result.put("msg", "success");
			JSONArray arr=new JSONArray();

			// Only the sku of each entry is reported, and msg is always "success"; for example,
			// two items give {"msg":"success","trans":[{"sku":"a"},{"sku":"b"}]}.
			for (int i = 0; i < trans.size(); i++) {
				JSONObject sk=new JSONObject();
				sk.put("sku",trans.get(i).sku);		
				arr.put(sk);
			}
			
			result.put("trans",arr);
			mListener.onFinished(JoyCode.ONGOING_PURCHASE, result.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	private void doLoginResponse(boolean flag){
		JSONObject json=new JSONObject();
		if (flag) {
			// On success no result is sent from here; the server helper gets the configuration and
			// the listener and reports the login itself.
			mNetHandler.login(JoySdk.mAppId,JoySdk.mGameId,JoySdk.mChannel,JoySdk.mGamekey,JoySdk.mLoginUrl,mListener);
		}else {
			try {
				// The failure body is always {"msg":"fail","userid":""}.
				json.put("msg", "fail");
				json.put("userid", "");
				mListener.onFinished(JoyCode.LOGIN_FAIL, json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	
	private void doPayResponse(boolean flag,String sku,String order){
		try {
			JSONObject json=new JSONObject();
			if (flag) {
				// Both outcomes share one shape, {"sku":...,"order":...}, and differ only in the
				// action code.
				json.put("sku", sku);
				json.put("order", order);
				mListener.onFinished(JoyCode.PAY_SUCCESS, json.toString());
			}else {
				json.put("sku", sku);
				json.put("order", order);
				mListener.onFinished(JoyCode.PAY_FAIL, json.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * google 登录  信息
	 * @param ct
	 * @return
	 */
	
	public List<String> getGoogleUserInfoList(Context ct){
		return mGoogleAuthAPP.getGoogleUserList(ct);
	}
	
	/**
	 * 传递登录的 google 信息
	 * @param googleName
	 */
	public void setGoogleID(String googleName){
		Log.d("TAG","setGoogleID :"+ googleName);
		// The name stored here is the account id sent to the server in onGoogleAuthResult.
		mGoogleAuthAPP.setName(googleName);
	}
	
	/**
	 * 谷歌帐号授权返回结果
	 * @param result 为null或空则是授权认证失败
	 */
	@Override
	public void onGoogleAuthResult(Object result) {
		Log.d("TAG","token received："+ (result != null));
		try {
             JSONObject obj;
			boolean isSuccess= false;
			// A null or empty result skips parsing. A result whose authAccount is empty fails the
			// same way a Facebook failure does.
			if (!"".equals(result) && result != null) {
                obj = new JSONObject(result.toString());
				Log.d("TAG","isBoolen2:" + !"".equals(obj.getString("authAccount")));
				isSuccess= !"".equals(obj.getString("authAccount"));
				if (isSuccess) {
					//进入服务器验证
					if (isBind) //绑定
						mNetHandler.bind(mActivity, 4, mGoogleAuthAPP.getName());
					else 
					mNetHandler.loginThird(mActivity,4,mGoogleAuthAPP.getName());
				} else {
					if (isBind) {
						mListener.onFinished(JoyCode.BIND_FAIL, "fail");
					}else {
						doLoginResponse(false);
					}
				}
			}else{
				Log.d("TAG","result 返回为空");
				//无返回结果如果不是绑定回调为验证登录
				if (isBind) {
					mListener.onFinished(JoyCode.BIND_FAIL, "fail");
				}else {
					// On this path a failed login reports plain "fail", not the JSON from
					// doLoginResponse.
					mListener.onFinished(JoyCode.LOGIN_FAIL, "fail");
				}
				
				
			}
			
		} catch ( JSONException e) {
			e.printStackTrace();
			// A result that is not JSON or has no authAccount fails like an empty authAccount.
			if (isBind) {
				mListener.onFinished(JoyCode.BIND_FAIL, "fail");
			}else {
				doLoginResponse(false);
			}
		}

	}
	
	
	/**
	 * 退出 回调
	 */

	@Override
	public void onNetLogOutFinished(boolean flag) {
		// Reports the server's logout result.
		if (flag) {
			mListener.onFinished(JoyCode.LOGOUT_SUCCESE, "success");
		}else{
			mListener.onFinished(JoyCode.LOGOUT_FAIL, "fail");
		}
		
	}
	
	
	
	//---------------------FACEBOOK分享开始------------------------------------------
	
	
	public void sharedText()
	{
		// Share results come back through onFbSharedFinished.
		mFacebook.shareText();
	}
	
	
	/**
	 *
	 *添加图片
	 */
	
	
	public SharePhoto addPhotos(Uri imageUrl,String caption,boolean userGenerated){
		return  mFacebook.addPhoto(imageUrl,caption,userGenerated);
	}
	
	public SharePhoto addPhotos(Bitmap image,String caption,boolean userGenerated){
		return  mFacebook.addPhoto(image,caption,userGenerated);
	}
	
	/**
	 *
	 *分享图片
	 */
	
	
	public void sharedPhoto(List<SharePhoto> photo,List<String> tags){
		mFacebook.sharePhoto(photo, tags);
	}
	
	
	
	
	public void sharedLink(String contentUrl,String quote,String hashTag,String url ,List<String> tags){
		mFacebook.shareLink(contentUrl, quote, hashTag, url , tags);
	}
	
	
	//----------------------FACEBOOK分享结束-----------------------------------------
	
	
	public void inviteFriends(String applinkUrl,  String previewImageUrl){
		mFacebook.inviteFriends(applinkUrl, previewImageUrl);
	}
	
	//----------------------获取朋友信息-----------------------------------------
	
	/**
	 * 获取朋友信息
	 * @param height 图片高度
	 * @param width 图片宽度
	 * @param limit 取得朋友数
	 */
	public void getFriendsMsg(String height,String width ,String limit){
		mFacebook.graphRequest( height,width,limit);
	}
	//----------------------获取本人信息-----------------------------------------
	
	/**
	 * 获取本人信息
	 */
	public void getMyMsg(){
		mFacebook.getMyMsg();
	}
	
	
	/**
	 * 获取玩本游戏的其他朋友信息
	 */
		public void getMyAppLacationFriendsMsg(String limit ){
		mFacebook.getMyApplacationFriendsMsg(limit);
	}
	
	//----------------------获取本人信息 结束-----------------------------------------
	
	
	/**
	 * 请求下一页数据
	 */
	
	public void next(){
		mFacebook.next(mActivity);
	}
	
	/**
	 * 请求前一页数据
	 */
	
	public void previous(){
		mFacebook.previous(mActivity);
	}
	
	
	/**
	 * 是否有下一页
	 */
	
	public boolean isNext(){
		// True only when the Facebook paging link held in nextStr is non-null and not empty.
		return mFacebook.nextStr != null && !"".equals(mFacebook.nextStr);
	}
	
	/**
	 * 是否有上页
	 */
	public boolean isPrevious(){
		return mFacebook.previousStr != null && !"".equals(mFacebook.previousStr);
	}

	/**
	 * 分享成功后回调
	 * @param isSuccess
	 */
	
	public void onFbSharedFinished(boolean isSuccess,String data) {
		if (isSuccess) {
			// The listener gets the given data with a suffix added; for example, "photo" becomes
			// "photoSuccess".
			mListener.onFinished(JoyCode.SHARED_SUCCESE, data+"Success");
		}else{
			mListener.onFinished(JoyCode.SHARED_FAIL, data+"Fail");
		}
		
	}
	

	/**
	 * 邀请好友成功后回调
	 * @param isSuccess
	 */
	
	public void onFbInviteFinished(boolean isSuccess) {
		if (isSuccess) {
			mListener.onFinished(JoyCode.INVITE_SUCCESE, "success");
		}else{
			mListener.onFinished(JoyCode.INVITE_FAIL, "fail");
		}
		
	}

	/**
	 * 获取朋友信息结果
	 * @param response
	 */
	
	public void onFbGetFriendsMSGFinished(String response) {
		// The Facebook response is forwarded unchanged.
		mListener.onFinished(JoyCode.GET_FRIENDS_MSG, response);
	}

	public void onFbGetMyMSGFinished(String response) {
		mListener.onFinished(JoyCode.GET_USER_MSG, response);
	}

	
}
