package com.lanrovio.common.iab;

/**
 * Package-private, so classes in this package can read or change it directly.
 */
public class IabHelper {
	String mDebugTag = "IabHelper";
}
