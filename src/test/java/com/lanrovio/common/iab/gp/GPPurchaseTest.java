/*
 * Drives the Google Play purchase flow inside a Robolectric-built AppActivity against an
 * in-process billing store. Store records the inventory query's thread, the buy payload and each
 * consumed token, and can replace the buy answer. startWith binds the store and waits out the
 * inventory query made at setup. Results are read either as lines the game library prints, through
 * the GameOutput rule, or as entries the listener appends to heard. The last test answers the
 * server check from a local HTTP server named by the web.server property.
 */
package com.lanrovio.common.iab.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.UnpaidBillingService;
import com.lanrovio.common.PlatformAndroid;
import com.lanrovio.common.iab.InAppBilling;
import com.lanrovio.common.iab.Purchase;
import com.sun.net.httpserver.HttpServer;
import com.weltedex.texaspoker.AppActivity;
import com.weltedex.texaspoker.GameOutput;
import com.weltedex.texaspoker.PlayStore;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GPPurchaseTest {
    private static final String PURCHASE_DATA =
            "{\"packageName\":\"com.weltedex.texaspoker\",\"productId\":\"chips_100\",\"purchaseToken\":\"token-1\"}";

    @Rule
    public GameOutput game = new GameOutput();

    private final List<String> heard = new ArrayList<>();
    private final InAppBilling.IPurchaseListener listener = new InAppBilling.IPurchaseListener() {
        @Override
        public void purchaseSuccessed(String sku) {
            heard.add("paid " + sku);
        }

        @Override
        public void purchaseFailed(String sku, int code) {
            heard.add("failed " + sku + " " + code);
        }
    };

    /** The unpaid store, recording what it is asked; a buy answer may be set. */
    static class Store extends UnpaidBillingService {
        /**
         * Written on the thread that runs the inventory query and polled from the test thread,
         * hence volatile; non-null means the query has begun.
         */
        volatile Thread inventoryThread;
        String buyPayload;
        /**
         * While null, the unpaid answer (response code 4, no buy intent) is returned; a test sets
         * it to let the buy go ahead.
         */
        Bundle buyAnswer;
        final List<String> consumed = new ArrayList<>();

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            inventoryThread = Thread.currentThread();
            return super.getPurchases(apiVersion, packageName, type, continuationToken);
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            buyPayload = payload;
            return buyAnswer != null ? buyAnswer : super.getBuyIntent(apiVersion, packageName, sku, type, payload);
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            consumed.add(purchaseToken);
            return super.consumePurchase(apiVersion, packageName, purchaseToken);
        }
    }

    /** Starts the app on the store and waits until the inventory query at setup has answered. */
    private AppActivity startWith(Store store) throws InterruptedException {
        PlayStore.install(store);
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Waits up to about five seconds, idling the main looper between checks; the query runs on
        // another thread, so once it has begun the test joins that thread to be sure getPurchases
        // has returned.
        GameOutput.await(() -> store.inventoryThread != null);
        store.inventoryThread.join();
        // Runs whatever the finished query posted back to the main thread before the test starts
        // buying.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void aBuyRefusedByTheStoreEndsThePaymentOfThatProduct() throws Exception {
        Store store = new Store();
        startWith(store);

        // The unpaid store refuses with code 4, and the game library is then told that the payment
        // of chips_100 ended, printed with an empty second argument.
        PlatformAndroid.getInstance().buyWithId("chips_100", "order-1", "");

        game.await("nativePaymentEnd(chips_100, )");
        assertEquals("order-1", store.buyPayload);
    }

    @Test
    public void aPaidAnswerWithAWrongSignatureFails() throws Exception {
        Store store = new Store();
        // A buy answer holding only BUY_INTENT, with no RESPONSE_CODE key, is enough for the
        // activity to launch the purchase screen.
        store.buyAnswer = new Bundle();
        store.buyAnswer.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        AppActivity activity = startWith(store);
        GPPurchase.getsInstance().setPurchaseListener(listener);

        PlatformAndroid.getInstance().buyWithId("chips_100", "order-1", "");
        // The activity launched the buy intent under request code 606, so the result below is
        // delivered under the same code.
        assertEquals(606, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // The store reports success with purchase data, but with a signature that the check
        // rejects, so the listener hears ERROT_CODE_FAILED and no token is consumed.
        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", PURCHASE_DATA)
                .putExtra("INAPP_DATA_SIGNATURE", "bm90IHRoZSBzdG9yZSdzIHNpZ25hdHVyZQ==");
        shadowOf(activity).callOnActivityResult(606, Activity.RESULT_OK, paid);

        assertEquals(List.of("failed chips_100 " + InAppBilling.ERROT_CODE_FAILED), heard);
        assertTrue(store.consumed.isEmpty());
    }

    @Test
    public void withoutABillingServiceEachPurchaseFailsAtOnce() {
        Robolectric.buildActivity(AppActivity.class).setup();
        GPPurchase.getsInstance().setPurchaseListener(listener);

        PlatformAndroid.getInstance().buyWithId("chips_100", "order-1", "");

        // Checked right after buyWithId with no looper idling, so the failure is reported
        // synchronously inside the call.
        assertEquals(List.of("failed chips_100 " + InAppBilling.ERROT_CODE_FAILED), heard);
    }

    @Test
    public void theWebServerDecidesWhetherAConsumedPurchaseIsPaid() throws Exception {
        final List<String> bodies = new ArrayList<>();
        // One-element arrays let the handler lambda read values that the loop changes, since
        // captured locals must be effectively final.
        final int[] status = {200};
        final String[] answer = {"0"};
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/GooglePrepay.aspx", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes()));
            byte[] body = answer[0].getBytes();
            exchange.sendResponseHeaders(status[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("web.server", "http://localhost:" + server.getAddress().getPort() + "/");
        try {
            Robolectric.buildActivity(AppActivity.class).setup();
            GPPurchase.getsInstance().setPurchaseListener(listener);
            Purchase purchase = new Purchase(PURCHASE_DATA);
            // Status and body pairs: 200 with "0" is heard as paid, while 200 with "1" and 500
            // with "busy" are both heard as ERROR_WEB_SERVER_ERR.
            String[][] replies = {{"200", "0"}, {"200", "1"}, {"500", "busy"}};
            for (String[] reply : replies) {
                int before = heard.size();
                status[0] = Integer.parseInt(reply[0]);
                answer[0] = reply[1];
                GPPurchase.getsInstance().sendPurchaseToServer(purchase);
                // The server call answers asynchronously, so each round waits until the listener
                // has added an entry before changing the reply.
                GameOutput.await(() -> heard.size() > before);
            }
        } finally {
            server.stop(0);
            // Cleared in finally so that a later test does not send to the stopped server.
            System.clearProperty("web.server");
        }
        int serverError = InAppBilling.ERROR_WEB_SERVER_ERR;
        assertEquals(List.of("paid chips_100", "failed chips_100 " + serverError, "failed chips_100 " + serverError), heard);
        assertEquals("packageName=com.weltedex.texaspoker&productId=chips_100&purchaseToken=token-1", bodies.get(0));
    }
}
