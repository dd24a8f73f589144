/*
 * Shows a payment page in a WebView and hands the order back to the caller when the user presses
 * Back. onCreate reads orderId, skuId and a base webUrl from the launching Intent's "bundle" extra
 * and loads the order-query page for that order. Page scripts can call payResult and jsbtnclick
 * through the "androidView" bridge; both only log and show a toast. Non-http links are handed to
 * other apps, and Back packs orderId and skuId into a RESULT_OK result that BaseActivity passes to
 * nativePaymentEnd for the payment request code.
 */
package com.lanrovio.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.weltedex.texaspoker.R;

public class PaymentActivity extends Activity {

	private String skuId = null;
	private String orderId = null;
	private WebView webView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.e("PaymentActivity----", "onCreate");
		setContentView(R.layout.payment_layout);
		this.webView = findViewById(R.id.paymentwebView);
		// The caller must supply a "bundle" extra holding orderId, webUrl and skuId. webUrl is
		// used as a plain prefix, so a base ending in "/" yields
		// base/ShenzfQueryOrder.aspx?orderId= followed by the id.
		Bundle bundle = getIntent().getBundleExtra("bundle");
		this.orderId = bundle.getString("orderId");
		String webUrl = bundle.getString("webUrl");
		this.skuId = bundle.getString("skuId");
		this.webView.loadUrl(webUrl + "ShenzfQueryOrder.aspx?orderId=" + this.orderId);

		this.webView.setWebChromeClient(new PaymentChormeClient());
		this.webView.setWebViewClient(new PaymentWebViewClient());

		WebSettings settings = this.webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		// Exposes this activity's @JavascriptInterface methods to page scripts as
		// window.androidView.
		this.webView.addJavascriptInterface(this, "androidView");
	}

	@JavascriptInterface
	public void payResult(boolean succuss) {
		Log.e("paySucesss:", String.valueOf(succuss));
		Toast.makeText(this, "paysucess", Toast.LENGTH_SHORT).show();
	}

	@JavascriptInterface
	public void jsbtnclick(String btnName) {
		Log.e("jsbtnclikc:", String.valueOf(btnName));
		Toast.makeText(this, "jsbtnclikc" + btnName, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Logs the page URL for confirm and alert dialogs, then keeps the default WebChromeClient
	 * handling.
	 */
	class PaymentChormeClient extends WebChromeClient {
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			Log.e("onJsConfirm", "url=:" + url);
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			Log.e("onJsAlert", "url=:" + url);
			return super.onJsAlert(view, url, message, result);
		}
	}

	class PaymentWebViewClient extends WebViewClient {
		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			super.onFormResubmission(view, dontResend, resend);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Any scheme other than http or https returns true, so the WebView skips the load
			// after trying to open the URL with ACTION_VIEW; if no app handles it, only a log line
			// is written. http and https return false, so the WebView loads them itself.
			boolean handled = true;
			// non-http(s) schemes are handed to other apps
			if ((!url.startsWith("http:")) && (!url.startsWith("https:"))) {
				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
				try {
					PaymentActivity.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.e("shouldOverrideUrlLoading", "no app for url=:" + url);
				}
			} else {
				handled = false;
			}
			return handled;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back always finishes with RESULT_OK and the stored ids, whether or not payment
		// succeeded, and does not step back through the WebView's history; other keys get the
		// default handling.
		boolean handled;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("orderId", this.orderId);
			bundle.putString("skuId", this.skuId);
			intent.putExtra("bundle", bundle);
			setResult(RESULT_OK, intent);
			finish();
			handled = true;
		} else {
			handled = super.onKeyUp(keyCode, event);
		}
		return handled;
	}


}
