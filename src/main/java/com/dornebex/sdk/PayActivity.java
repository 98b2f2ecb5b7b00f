/*
 * Runs one in-app payment. onCreate reads the order map passed in the launching intent, posts a
 * signed and encoded summary of it to the pay_ini endpoint, and sets up a WebView with JavaScript
 * enabled that page scripts can call into through an object named "sdk". When a reply with ret 0
 * arrives, the server's order number is stored and the local payment page is loaded. startPay then
 * builds a DefaultPayChannel from payMap and that order number. Activity results are forwarded to
 * the channel, and the channel is told when the activity is destroyed.
 */
package com.dornebex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.dornebex.config.ServerConfig;
import com.dornebex.config.CallbackHolder;
import com.dornebex.payment.DefaultPayChannel;
import com.dornebex.pay.PayChannel;
import com.dornebex.sdk.callback.PayCallback;
import com.dornebex.util.AsyncHttp;
import com.dornebex.util.ResourceUtil;
import com.dornebex.util.SDKSettings;
import com.dornebex.util.SerializableMap;
import com.dornebex.util.ToastUtil;
import com.dornebex.util.Utils;
import com.sdk.thirdproject.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends Activity {


	/**
	 * Built once per instance from ServerConfig.baseUrl when the activity object is constructed,
	 * so a later change to baseUrl does not reach an existing activity.
	 */
	private String payIniUrl = ServerConfig.baseUrl+ "api/pay_ini.php";

	PayChannel payer;

	PayCallback callback;


	/**
	 * Order number returned by pay_ini; it is null until onPayIniResult succeeds, and startPay
	 * passes it on as sdkOrderNo.
	 */
	String orderNo;

	/**
	 * Order details from the launching intent; the keys read include uid, game_no, pay_money, rsa
	 * and productId.
	 */
	HashMap<String, Object> payMap;

	// Creates the payment channel and hands it the current order
	void startPay() {
		payer = new DefaultPayChannel();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("context", this);
		map.put("rsa", payMap.get("rsa"));
		map.put("productId", payMap.get("productId"));
		// The game's own order id goes under orderNo, while the server's id from pay_ini goes
		// under sdkOrderNo.
		map.put("orderNo", payMap.get("game_no"));
		map.put("sdkOrderNo", orderNo);
		map.put("callback", callback);
		payer.pay(map, this);
	}

	// Handles the pay_ini reply: keeps the order number and opens the payment page, or shows the error
	void onPayIniResult(int ret, String msg) {
		try {
			if (ret == 0) {
				JSONObject json = new JSONObject(msg);
				// The value is discarded, but getString throws JSONException if pay_mode is
				// absent, so a reply without it reaches the catch block instead of loading the
				// page.
				json.getString("pay_mode");
				orderNo = json.getString("order_num");
				((WebView) findViewById(R.id.pay_webview)).loadUrl("file:///android_asset/html/en/payment.html");
			} else {
				// For a nonzero ret, msg holds the server's text and is shown as is; callback is
				// not notified on this path.
				ToastUtil.show(this, msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.show(this, e.toString());
			callback.onPayError(e.toString());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is passed on to the channel, which is assigned only in startPay.
		payer.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The order data must be supplied as a SerializableMap extra under the key "map".
		payMap = ((SerializableMap) bundle.get("map")).getMap();

		// callback is taken from CallbackHolder, not from the intent.
		callback = CallbackHolder.getCallback();


		// Joins fourteen fields with commas in a fixed order. A missing key becomes the text
		// "null", and commas inside a value are kept as they are.
		String param = new StringBuilder(String.valueOf(payMap.get("uid")))
		.append(",").append(SDKSettings.gameId)
		.append(",").append(SDKSettings.channelId)
		.append(",").append(payMap.get("uname"))
		.append(",").append(payMap.get("role_id"))
		.append(",").append(payMap.get("role_name"))
		.append(",").append(payMap.get("role_level"))
		.append(",").append(payMap.get("server_id"))
		.append(",").append(payMap.get("server_name"))
		.append(",").append(payMap.get("game_no"))
		.append(",").append(payMap.get("pay_money"))
		.append(",").append(payMap.get("product_name"))
		.append(",").append(payMap.get("ext"))
		.append(",").append(Utils.getImei(this))
		.toString();

		// The order matters: the MD5 sign is computed over the URL-encoded text, and that same
		// text is then Base64-encoded for pay_param.
		param = Utils.toURLEncoded(param);
		String sign = Utils.getMD5(param);
		param = Utils.getBase64(param);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("pay_param", param);
		params.put("sign", sign);
		// send http request
		AsyncHttp.doPostAsync(2, payIniUrl, params, new PayLoadingResponse(this, this, getString(ResourceUtil.getStringId(this, "shsdk_pay_login_ing"))));

		// The WebView is configured after the request is sent; the page itself is loaded only in
		// onPayIniResult.
		WebView webview = (WebView) findViewById(R.id.pay_webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebChromeClient(new PayWebChromeClient(this));
		// Page scripts reach PayJsBridge through the global name "sdk", which works only because
		// JavaScript is enabled above.
		webview.addJavascriptInterface(new PayJsBridge(this), "sdk");
    }


	@Override
	protected void onDestroy() {
		super.onDestroy();

		// payer is still null if startPay never ran.
		if (null != payer) {
			payer.onDestroy();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
