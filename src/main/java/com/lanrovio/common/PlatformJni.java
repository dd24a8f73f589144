/*
 * Declares native callbacks for a photo result and a payment end.
 */
package com.lanrovio.common;

public class PlatformJni {

    public native void nativeTakePhotoResult(String str);

    public native void nativePaymentEnd(String status, String billingno);

}
