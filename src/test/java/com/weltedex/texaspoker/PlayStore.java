/*
 * Registers the Play Store billing service in Robolectric's package manager and application
 * shadows, so that the app's bind intent resolves and connects to the given in-process store.
 */
package com.weltedex.texaspoker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.IInAppBillingService;

import org.robolectric.RuntimeEnvironment;

/**
 * Plays Android's part for the Play Store: its billing service resolves and binds to the given store.
 */
public class PlayStore {
    public static void install(IInAppBillingService.Stub store) {
        Application app = RuntimeEnvironment.getApplication();
        // The app's bind must use this action and package for both registrations below to apply.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.android.vending";
        service.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, service);
        // Binding hands back store itself as the binder; because Stub attaches its interface,
        // asInterface returns it directly.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name), store);
    }
}
