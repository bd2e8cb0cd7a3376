/*
 * Registers itself with ZenranexSDK and AppsFlyer on create, and forwards activity results and its
 * destruction to ZenranexSDK.
 */
package com.zenranex.lom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenranex.sdk.AppsFlyer;
import com.zenranex.sdk.ZenranexSDK;

/**
 * The game's launcher: hands itself to the SDK, which the engine then calls.
 */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZenranexSDK.setCurrentActivity(this);
		AppsFlyer.setCurrentActivity(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Screens the SDK starts for a result, such as the Facebook login in the tests, reach the
		// SDK only through this forwarding.
		ZenranexSDK.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		ZenranexSDK.onDestroy();
		super.onDestroy();
	}
}
