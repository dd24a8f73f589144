// Stand-in for the WeChat SDK: requests go to the WeChat app (package com.tencent.mm) as intent
// extras, and its reply intent's extras become a login or share reply.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";

    /**
     * checkSignature is ignored, whereas the real SDK uses it to verify the WeChat app's
     * signature.
     */
    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                // Always true, with the id ignored; the real SDK's registration can return false.
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!isWXAppInstalled()) {
                    Log.w("WXAPI", "WeChat is not installed, nothing sent");
                    return false;
                }
                Bundle extras = new Bundle();
                req.toBundle(extras);
                extras.putString("appId", appId);
                extras.putString("callerPackage", context.getPackageName());
                Intent intent = new Intent().setPackage(WECHAT_PACKAGE).putExtras(extras);
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                Bundle extras = intent.getExtras();
                if (extras == null || !extras.containsKey("errCode")) {
                    return false;
                }
                BaseResp resp;
                if (extras.getInt("type") == SendAuth.TYPE) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = extras.getString("code");
                    resp = auth;
                } else {
                    resp = new SendMessageToWX.Resp();
                }
                resp.errCode = extras.getInt("errCode");
                resp.transaction = extras.getString("transaction");
                handler.onResp(resp);
                return true;
            }
        };
    }
}
