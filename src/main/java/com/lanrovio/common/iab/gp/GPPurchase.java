/*
 * Drives Google Play purchases through one shared instance that owns an IabHelper. setup binds
 * billing and, once that succeeds, starts a consume for each item already owned; purchase launches
 * the buy flow on the UI thread and consumes the item just bought. Each successful consume is
 * posted by CheckPurchaseTask to the web server address that PlatformAndroid supplies, and the
 * server's reply decides whether the registered IPurchaseListener hears success or a failure code.
 * The host activity must pass its activity results through handPurchaseReslut for a purchase flow
 * to finish.
 */
package com.lanrovio.common.iab.gp;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.lanrovio.common.PlatformAndroid;
import com.lanrovio.common.iab.IabHelper;
import com.lanrovio.common.iab.IabResult;
import com.lanrovio.common.iab.InAppBilling;
import com.lanrovio.common.iab.Inventory;
import com.lanrovio.common.iab.Purchase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class GPPurchase implements InAppBilling.IPurchase  {
	public interface IPurchaseCheckListener
	{
		public abstract void onCheckPurchaseResult(int nResult);
	}
	private static GPPurchase sInstance = null;
	private Activity mContex = null;
    /**
     * Gates purchase and handPurchaseReslut; becomes true only when the setup listener reports
     * success.
     */
    private boolean setUpDone = false;
	private IabHelper mIabHelper = null;
	private GPPurchase(){
		
	}
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static GPPurchase getsInstance(){
		if(sInstance==null)
			sInstance = new GPPurchase();
		return sInstance;
	}
	
	public void setup(Activity context, String base64EncodedPublicKey){
        // Reset first, so while a new setup is pending or after it fails, purchases are refused.
        setUpDone = false;
		mContex = context;
		mIabHelper = new IabHelper(context,base64EncodedPublicKey);
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d(getClass().getName(), "Problem setting up In-app Billing: " + result);
                }
                else{
                	setUpDone = true;
                	// Once billing works, items still owned from earlier are consumed and then
                	// reported to the server like new purchases.
                	querryProduct();
                }
            }
       });
	}
	private void querryProduct(){
        try {
			mIabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inv) {
					// A failed query, or one with no owned SKUs, ends here without any call to the
					// purchase listener.
					if(result.isSuccess()){
						if (inv != null){
							List<String> ownerproducts = inv.getAllOwnedSkus();
							if (ownerproducts != null){
								for(String pruductId : ownerproducts){
									Purchase purchase = inv.getPurchase(pruductId);
									try {
										mIabHelper.consumeAsync(purchase, _onConsumeFinishedListener);
									} catch (IabHelper.IabAsyncInProgressException e) {
										e.printStackTrace();
									}
								}	
							}
						}
					}
				}
			});
		} catch (IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();
		}
	}
	public void destory(){
		//release data
		mContex = null;
        // If an operation still holds the helper, dispose throws; the exception is only printed
        // and the helper is dropped anyway.
        if(mIabHelper != null){
            try {
                mIabHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
        mIabHelper = null;
	}
	
	private InAppBilling.IPurchaseListener mPurchaseListener = null;
	public void setPurchaseListener(InAppBilling.IPurchaseListener listener){
		mPurchaseListener = listener;
	}
	
	/**
	 * Returns false until setup succeeds; after that, true only for results that belong to the
	 * helper's pending purchase flow.
	 */
	public boolean handPurchaseReslut(int requestCode, int resultCode, Intent data){
        if (!setUpDone)
            return false;
		return mIabHelper.handleActivityResult(requestCode,resultCode,data);
	}
    /**
     * Shared by leftover and new purchases: a successful consume goes on to the server check,
     * while a failure is only logged and the purchase listener hears nothing.
     */
    final IabHelper.OnConsumeFinishedListener _onConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()){
                Log.i(getClass().getName(),"onConsumeFinished productId+"+purchase.getSku());
                sendPurchaseToServer(purchase);
            }else {
                Log.e(getClass().getName(),"onConsumeFinished err:"+result.getMessage());
            }
        }
    };

	@Override
	public void purchase(final String pruductId,final String orderId) {
        // Without a working setup the purchase fails at once with ERROT_CODE_FAILED (99).
        if (!setUpDone)
        {
            Log.e(getClass().getName(),"google in app bill can not used");
            if(mPurchaseListener!=null)
                mPurchaseListener.purchaseFailed(pruductId, InAppBilling.ERROT_CODE_FAILED);
            return;
        }
		String webSvr = PlatformAndroid.getInstance().nativeGetWebServerAddress();
        Log.e(getClass().getName(),"web address"+webSvr);
        // Launching the flow starts an activity for result, so it runs on the UI thread of the
        // stored activity.
        this.mContex.runOnUiThread(new Runnable() {
            @Override
            public void run(){
                try {
                    // Request code 606 must come back through handPurchaseReslut; orderId travels
                    // as the extra data of the buy intent.
                    mIabHelper.launchPurchaseFlow(mContex, pruductId, 606, new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase info) {
                            // Success here means the purchase passed the signature check; it is
                            // consumed before the server is told, and a busy helper at this point
                            // is only printed.
                            if (result.isSuccess()) {
                                Log.e(getClass().getName(), "purchase is ok,purchase info: " + info.toString());
                                try {
                                    mIabHelper.consumeAsync(info, _onConsumeFinishedListener);
                                } catch (IabHelper.IabAsyncInProgressException e3) {
                                    e3.printStackTrace();
                                }
                            }
                            else
                            {
                                // Every failure, user cancellation included, reaches the listener
                                // as code 99.
                                if (mPurchaseListener != null)
                                    mPurchaseListener.purchaseFailed(pruductId, InAppBilling.ERROT_CODE_FAILED);
                            }

                        }
                    }, orderId);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    // A flow refused because another operation holds the helper is also reported
                    // as code 99.
                    if (mPurchaseListener != null)
                        mPurchaseListener.purchaseFailed(pruductId, InAppBilling.ERROT_CODE_FAILED);

                    e.printStackTrace();
                }
            }
        });

	}
	public void sendPurchaseToServer(final Purchase purchase){
        CheckPurchaseTask task = new CheckPurchaseTask(purchase);
        // The page name is appended directly to whatever address PlatformAndroid returns.
        task.execute(PlatformAndroid.getInstance().nativeGetWebServerAddress()+"GooglePrepay.aspx");
	}
    /**
     * The POST runs in doInBackground off the main thread; onPostExecute turns the reply into a
     * listener call on the main thread.
     */
    class CheckPurchaseTask extends AsyncTask<String,Integer,String>{
        private Purchase mPurchase;
        CheckPurchaseTask(Purchase purchase)
        {
            mPurchase = purchase;
        }
        protected String doInBackground(String... urls) {
            String serverDomain = urls[0];
            StringBuilder sb = new StringBuilder();
            // Builds a form body such as "packageName=p&productId=s&purchaseToken=t", appending
            // the values as they are.
            sb.append("packageName=").append(mPurchase.getPackageName());
            sb.append("&productId=").append(mPurchase.getSku());
            sb.append("&purchaseToken=").append(mPurchase.getToken());
            String dataForSvr = sb.toString();

            HttpURLConnection urlConnection = null;
            InputStream in = null;
            String result = "";
            try {
                URL url = new URL(serverDomain);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Output must be enabled and the method set before getOutputStream, and the body
                // is written before the response code is read.
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestMethod("POST");
                OutputStream os = urlConnection.getOutputStream();
                os.write(dataForSvr.toString().getBytes());
                urlConnection.connect();
                int httpCode = urlConnection.getResponseCode();
                // Only HTTP 200 reads a body; its lines are joined without separators, so "0\n"
                // becomes "0".
                if(httpCode==200){
                    in = urlConnection.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(in));

                    String responseJsonStr = "";
                    String line = "";
                    while( (line = br.readLine()) != null ){
                        responseJsonStr += line;
                    }
                    result = responseJsonStr;
                } else {
                    // a non-OK status is reported to the listener as a server error
                    result = null;
                }
            } catch(Exception excp)
            {
                excp.printStackTrace();
                Log.e(getClass().getName(), excp.getMessage());
            } finally {
                // The connection is released in every case, whether or not the request succeeded.
                if(urlConnection != null)
                    urlConnection.disconnect();
                if(in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }
        protected void onPreExecute() {
            super.onPreExecute();
        }
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

        }
        protected void onPostExecute(String responseJsonStr) {
            super.onPostExecute(responseJsonStr);
            // bFind only feeds the log line below.
            boolean bFind = responseJsonStr!=null && "0".equals(responseJsonStr.trim());
            Log.d("------","check server Result"+String.valueOf(bFind));
            // A trimmed body of "0" is a success; null, "1" or "-1" fail with
            // ERROR_WEB_SERVER_ERR; any other body leads to no listener call.
            if(responseJsonStr!=null && "0".equals(responseJsonStr.trim())){
                if(mPurchaseListener!=null){
                    mPurchaseListener.purchaseSuccessed(mPurchase.getSku());
                }
            }else if(mPurchaseListener!=null){
                if(responseJsonStr==null) {
                    mPurchaseListener.purchaseFailed(mPurchase.getSku(), InAppBilling.ERROR_WEB_SERVER_ERR);
                }else if("1".equals(responseJsonStr.trim())){
                    mPurchaseListener.purchaseFailed(mPurchase.getSku(),InAppBilling.ERROR_WEB_SERVER_ERR);
                }else if("-1".equals(responseJsonStr.trim())){
                    mPurchaseListener.purchaseFailed(mPurchase.getSku(),InAppBilling.ERROR_WEB_SERVER_ERR);
                }
            }
        }
    }
	
}
