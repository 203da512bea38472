/*
 * Wraps the Play billing service to find out which in-app products are owned. startSetup binds the
 * service and reports whether billing v3 for in-app items is supported. Once connected,
 * queryInventoryAsync reads the owned purchases on a worker thread, keeps only those whose
 * signature verifies against the key given to the constructor, and posts the result to the main
 * looper. The asyncOperation field blocks a second query while one runs, and disposeWhenFinished
 * puts off unbinding until a running query has posted its result.
 */
package com.lorrono.eflhandbook.utility;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the Play billing service: binds it, checks that in-app billing is supported, and lists
 * the owned in-app products whose purchase data is signed by the app's public key. One
 * asynchronous operation runs at a time.
 */
public class IabHelper {
    /**
     * Response codes as the billing service sends them; getResponseDesc names the codes 0 through
     * 8.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * This helper's own codes are negative, so they stay apart from the service's codes, which
     * getResponseDesc reads from zero up.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;

    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    private final Context context;
    private final String signatureBase64;
    /**
     * Bound to the main looper, so query results reach the listener on the UI thread whichever
     * thread posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLog;
    /**
     * Null until the service connects, and null again after a disconnect or dispose;
     * queryPurchases reports billing unavailable while it is null.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * Name of the running async operation, or null when none runs; it is set on the calling thread
     * and cleared on the main thread when the result is posted.
     */
    private String asyncOperation;
    private boolean disposed;
    /**
     * Set when disposeWhenFinished is called during a query, so the posted result disposes the
     * helper instead of reaching the listener.
     */
    private boolean disposeAfterAsync;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /** Thrown when an asynchronous operation starts while another one is still running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Keeps the application context rather than the one given, so the bound service does not hold
     * on to an activity.
     */
    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    /**
     * Binds the billing service and asks whether it supports in-app billing. The listener gets a
     * failure when the device has no billing service or the service answers unsupported.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // Created before binding so that dispose can later unbind this same connection.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, and the listener hears
                // nothing.
                if (disposed) return;
                service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    // A failed remote call is reported as IABHELPER_REMOTE_EXCEPTION, which the
                    // listener sees as a non-OK result.
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                logDebug("Billing supported: " + getResponseDesc(response));
                listener.onIabSetupFinished(new IabResult(response,
                        response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        // Setup fails early when no installed service answers the intent or binding is refused;
        // the listener is then called before startSetup returns, on the caller's thread.
        if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()
                || !context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            // Cleared so that a later dispose does not try to unbind a connection that was never
            // bound.
            serviceConnection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Lists the owned in-app products off the UI thread and calls the listener on the UI thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Only one async operation may run at a time; a second call before the first result is
        // posted throws rather than queuing.
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (refresh inventory) because another async operation ("
                    + asyncOperation + ") is in progress.");
        }
        asyncOperation = "refresh inventory";
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                int response;
                try {
                    // Runtime exceptions from the service or the returned bundle get the same code
                    // as remote failures, so a result is still posted.
                    response = queryPurchases(inventory);
                } catch (RemoteException | RuntimeException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Inventory refresh successful." : "Error refreshing inventory (querying owned items).");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on the main thread before the listener runs, so the listener
                        // itself may start a new query.
                        asyncOperation = null;
                        // A dispose requested during the query takes precedence: the listener is
                        // not called.
                        if (disposeAfterAsync) {
                            dispose();
                        } else if (!disposed) {
                            listener.onQueryInventoryFinished(result, inventory);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Fills inventory with the verified owned purchases and returns a response code. A null
     * service gives billing unavailable, a non-OK RESPONSE_CODE is passed on unchanged, and a
     * bundle with no RESPONSE_CODE counts as OK.
     */
    private int queryPurchases(Inventory inventory) throws RemoteException {
        if (service == null) {
            return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
        }
        Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = owned.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The two lists pair up by index, so both must be present and of equal length; for
        // example, three data entries and two signatures give IABHELPER_BAD_RESPONSE.
        if (purchaseData == null || signatures == null || purchaseData.size() != signatures.size()) {
            return IABHELPER_BAD_RESPONSE;
        }
        for (int i = 0; i < purchaseData.size(); i++) {
            // An item that fails verification is left out, but the query still succeeds with the
            // remaining items.
            if (!verifyPurchase(purchaseData.get(i), signatures.get(i))) {
                Log.w(TAG, "Purchase signature verification failed. Not adding item.");
                continue;
            }
            try {
                Purchase purchase = new Purchase(purchaseData.get(i));
                // Keyed by product id, so a later purchase with the same id replaces the earlier
                // one.
                inventory.purchases.put(purchase.getSku(), purchase);
            } catch (JSONException e) {
                // Malformed purchase JSON fails the whole query, although the items read before it
                // stay in the inventory.
                return IABHELPER_BAD_RESPONSE;
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** True only when the signature of the data verifies against the public key. */
    private boolean verifyPurchase(String signedData, String signature) {
        // With no key or no signature nothing verifies, so every purchase is left out.
        if (TextUtils.isEmpty(signatureBase64) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded and parsed on each call. Bad Base64 raises
            // IllegalArgumentException and an unusable key raises GeneralSecurityException; both
            // are caught below and count as a failed check.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /** Unbinds the service now, or when the running asynchronous operation ends. */
    public void disposeWhenFinished() {
        // While a query runs, unbinding waits for its posted result, and the main-thread callback
        // then calls dispose.
        if (asyncOperation != null) {
            disposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    private void dispose() {
        // Set first, so any later service connection or posted query result is ignored.
        disposed = true;
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
        service = null;
    }

    private void logDebug(String message) {
        if (debugLog) Log.d(TAG, message);
    }

    /** Describes a billing response code, or one of this helper's own negative codes. */
    public static String getResponseDesc(int code) {
        // The array index is the response code: 0 gives "0:OK", 3 gives "3:Billing Unavailable"
        // and 8 gives "8:Item not owned".
        String[] billing = ("OK/User Canceled/Service Unavailable/Billing Unavailable/Item unavailable/"
                + "Developer Error/Error/Item Already Owned/Item not owned").split("/");
        if (code >= 0 && code < billing.length) {
            return code + ":" + billing[code];
        } else if (code == IABHELPER_REMOTE_EXCEPTION) {
            return code + ":Remote exception during initialization";
        } else if (code == IABHELPER_BAD_RESPONSE) {
            return code + ":Bad response received";
        }
        // Any other code, such as 9 or -5, gives the code followed by ":Unknown".
        return code + ":Unknown";
    }
}
