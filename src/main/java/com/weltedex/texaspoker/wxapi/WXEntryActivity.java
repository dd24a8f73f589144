/*
 * Receives WeChat SDK callbacks: on create and on each new intent it passes the intent to
 * WeiChat's API, which then calls onResp. A denied or cancelled response shows a failure toast and
 * calls loginResult(false, ""). A successful login passes the returned auth code to
 * loginResult(true, code), and a successful share or any other error code just closes the
 * activity.
 */
package com.weltedex.texaspoker.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.lanrovio.common.WeiChat;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{

	//返回消息类型：登陆
    private static final int RETURN_MSG_TYPE_LOGIN = 1;
    //返回消息类型：分享
    private static final int RETURN_MSG_TYPE_SHARE = 2;
    
    @Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// The denied case has no break, so it falls through and is handled exactly like a user
		// cancel.
		switch (resp.errCode) {
        //发送被拒绝
        case BaseResp.ErrCode.ERR_AUTH_DENIED:
        //发送取消
        case BaseResp.ErrCode.ERR_USER_CANCEL:
            finish();
            Toast.makeText(this, "微信登录失败", Toast.LENGTH_SHORT).show();
            WeiChat.getInstance().loginResult(false, "");
            break;
        //发送成功
        case BaseResp.ErrCode.ERR_OK:
            // Type 1 is a login reply carrying an auth code in SendAuth.Resp, and type 2 is a
            // share reply with nothing to pass on.
            switch (resp.getType()) {
            case RETURN_MSG_TYPE_LOGIN:
                //拿到微信返回的code
                String code = ((SendAuth.Resp) resp).code;
                WeiChat.getInstance().loginResult(true, code);
                Log.e("onResp", "--------------" + code);
                finish();
                break;
            case RETURN_MSG_TYPE_SHARE:
                finish();
                break;
            }
            break;
        default:
            finish();
            break;
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        //接收微信返回的请求信息
        WeiChat.getInstance().getWxApi().handleIntent(getIntent(), this);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that getIntent returns the latest WeChat reply rather than the
        // one that started the activity.
        setIntent(intent);
        WeiChat.getInstance().getWxApi().handleIntent(intent, this);
    }

    
}
