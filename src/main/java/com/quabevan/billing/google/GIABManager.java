/*
 * Connects a Unity game to the Google Play In-app Billing v3 service and reports each outcome back
 * as a UnitySendMessage to the "INABSListener" object, mostly as JSON built by GIABResult,
 * GIABPurchase or GIABSkuDetails. init binds the service, and the inner BillingServiceConnection
 * checks billing and subscription support, then sets initialized and sends "setupFinished".
 * Product queries, purchase listing and consumption then call mService directly. A purchase takes
 * two steps: buyIntent sets the async flag and launches the Play purchase screen with request code
 * 1001, and the host activity must pass its result to handleActivityResult, which clears the flag,
 * verifies the signature and reports. The methods share mService, initialized, mAsyncInProgress
 * and mPurchasingItemType, and getPurchases, buyIntent and handleActivityResult throw
 * IllegalStateException until setup has succeeded.
 */
package com.quabevan.billing.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class GIABManager {

	static final int RC_REQUEST = 10001;
	
	/**
	 * Response codes as returned by the billing service; code 2 has no constant here, but
	 * getResponseDesc still gives it a text.
	 */
	public final static int BILLING_RESPONSE_RESULT_OK = 0;
	public final static int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public final static int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public final static int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public final static int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public final static int BILLING_RESPONSE_RESULT_ERROR = 6;
	public final static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public final static int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	
	// IAB Helper error codes
    public final static int IABHELPER_ERROR_BASE              = 100;
    /**
     * Local codes sit above IABHELPER_ERROR_BASE so getResponseDesc can tell them from service
     * codes: 101 minus the base of 100 gives index 1 in its helper table.
     */
    public final static int IABHELPER_REMOTE_EXCEPTION        = 101;
    public final static int IABHELPER_BAD_RESPONSE            = 102;
    public final static int IABHELPER_VERIFICATION_FAILED     = 103;
    public final static int IABHELPER_SEND_INTENT_FAILED      = 104;
    public final static int IABHELPER_USER_CANCELLED          = 105;
    public final static int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = 106;
    public final static int IABHELPER_MISSING_TOKEN           = 107;
    public final static int IABHELPER_UNKNOWN_ERROR           = 108;
    public final static int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = 109;
    public final static int IABHELPER_INVALID_CONSUMPTION     = 110;
    public final static int IABHELPER_ITEM_NOT_AVAILABLE	   = 111;
	
    /**
     * Extra keys read from the Bundle returned by getBuyIntent and from the Intent that
     * handleActivityResult receives.
     */
    public final static String BUY_INTENT = "BUY_INTENT";
    public final static String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public final static String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public final static String RESPONSE_CODE = "RESPONSE_CODE";
    
    /**
     * Keys for the list responses; INAPP_CONTINUATION_TOKEN is how getPurchases results are split
     * across pages.
     */
    public final static String DETAILS_LIST = "DETAILS_LIST";
    public final static String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public final static String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public final static String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public final static String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public final static String ITEM_ID_LIST = "ITEM_ID_LIST";
    
    /**
     * Item type strings sent to the service; each query, purchase and support check names one of
     * these.
     */
    public final static String ITEM_TYPE_INAPP = "inapp";
    public final static String ITEM_TYPE_SUBS  = "subs";
    
    /**
     * Gates logDebug only; logError and logWarn always write to the log.
     */
    boolean isDebug = false;
    String debugTag = "GIABManager";

    
    /**
     * Set only through init(String); handleActivityResult verifies against it on every successful
     * purchase, and _getPurchase does so only when isAutoVerify is true.
     */
    private String mSignatureBase64 ;	// The public key for signature verification
    
    /**
     * buyIntent casts this to Activity, so purchases need an Activity here; the no-argument
     * constructor leaves it null.
     */
    private Context _context;
    
    public GIABManager()	{
    }
    
    public GIABManager(Context activity)	{
    	_context = activity;
    }

    // Are subscriptions supported?
    boolean isSubscriptionsSupported = false;

    // Is in-app billing supported?
    boolean isBillingSupported = false;

    // Is setup done?
    boolean initialized = false;

    // Are we in the middle of an async operation?
    boolean mAsyncInProgress = false;
    
    // Item type of the current purchase flow
    String mPurchasingItemType;

    // Name of the current async operation
    String mAsyncOperation = "";

    String purchasingItemType;

    // Request code used for the purchase activity
    private int mRequestCode;

    // Connection to the billing service
    private IInAppBillingService mService;
    /**
     * Non-null from init until dispose or unbindService; dispose uses it as its guard.
     */
    private ServiceConnection mServiceConn;
    
    /**
     * When true, _getPurchase drops owned purchases whose signature fails to verify instead of
     * reporting them.
     */
    private boolean isAutoVerify = false;
    
    /**
     * Binding is asynchronous: initialized only becomes true inside onServiceConnected, so callers
     * must wait for a "setupFinished" message carrying code 0 before calling getPurchases or
     * buying.
     */
    public void init(String publickey)	{
    	mSignatureBase64 = publickey;
    	
    	init();
    }

    void init() {
        // Connection to IAB service
        logDebug("Starting in-app billing setup.");
        mServiceConn = new BillingServiceConnection();
        // From API 21 the platform rejects implicit intents passed to bindService, so the newer
        // branch pins the intent to the Play Store package.
        if (Build.VERSION.SDK_INT < 21) {
            _context.bindService(new
                    Intent("com.android.vending.billing.InAppBillingService.BIND"),
                    mServiceConn,
                    Context.BIND_AUTO_CREATE);
        } else {
            Intent serviceIntent =
                    new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            _context.bindService(serviceIntent, mServiceConn,
                    Context.BIND_AUTO_CREATE);
        }
    }
    
    public void setAutoVerifySignature(boolean autoVerify)	{
    	isAutoVerify = autoVerify;
    }
    
    public void enableDebug(boolean bEnabled)	{
    	isDebug = bEnabled;
    }

    /**
     * Clearing initialized makes checkSetupDone reject later calls, and nulling mServiceConn turns
     * a second dispose into a no-op.
     */
    public void dispose() {
        initialized = false;
        if (mServiceConn != null) {
            if (_context != null) _context.unbindService(mServiceConn);
            mServiceConn = null;
            mService = null;
        }
    }
    
    /**
     * Unlike dispose, this neither checks mServiceConn first nor clears initialized.
     */
    public void unbindService()	{
    	if (_context != null) _context.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
    }

    public boolean isSubscriptionsSupported() {
        return isSubscriptionsSupported;
    }
    
    /**
     * Both wrappers go through getSkuDetails(String, String[]), which answers an empty or null
     * list with "[]" and never calls the service for it.
     */
    public void getSkuDetailsForProduct(String[] listProduct) throws RemoteException, JSONException	{
    	getSkuDetails(ITEM_TYPE_INAPP, listProduct);
    }
    
    public void getSkuDetailsForSubscription(String[] listProduct) throws RemoteException, JSONException	{
    	getSkuDetails(ITEM_TYPE_SUBS, listProduct);
    }
    
    /**
     * Both queries append to one array and send one message, but result holds only the last
     * query's outcome. For example, if the product query fails, it sends its own
     * getSkuDetailsFail, and a successful subscription query still sends getSkuDetails, carrying
     * only subscription entries. If both lists are empty, nothing is sent at all.
     */
    public void getSkuDetails(String[] listProduct, String[] listSubscription) throws RemoteException, JSONException
    {
        boolean result = false;
        JSONArray jarray = new JSONArray();
        
        if (listProduct != null && listProduct.length != 0) {
        	result = _getSkuDetails(ITEM_TYPE_INAPP, listProduct, jarray);
        }
        
        if (listSubscription != null && listSubscription.length != 0) {
            result = _getSkuDetails(ITEM_TYPE_SUBS, listSubscription, jarray);
        }
        
    	if (result == true)
    		UnityPlayer.UnitySendMessage("INABSListener", "getSkuDetails", jarray.toString());
    }

    void getSkuDetails(String itemType, String[] listSku) throws RemoteException, JSONException
    {
        // A null or empty list still gets a reply, an empty JSON array, so the listener is not
        // left waiting.
        if (listSku != null && listSku.length != 0) {
            JSONArray jarray = new JSONArray();
            boolean result = _getSkuDetails(itemType, listSku, jarray);
            if (result == true)
            	UnityPlayer.UnitySendMessage("INABSListener", "getSkuDetails", jarray.toString());
        } else {
        	UnityPlayer.UnitySendMessage("INABSListener", "getSkuDetails", new JSONArray().toString());
        }
    }
    
    /**
     * Copies the SKUs into the ITEM_ID_LIST of a query Bundle and asks the API-3 service for their
     * details. It returns true only when DETAILS_LIST is present, after appending one
     * GIABSkuDetails JSON object per entry; on false it has already sent getSkuDetailsFail, so
     * callers only need to skip their success message. Remote and JSON parse exceptions propagate
     * to the caller.
     */
    boolean _getSkuDetails(String itemType, String[] listSku, JSONArray jarray) throws RemoteException, JSONException
    {
        ArrayList<String> skuList = new ArrayList<String> ();
        for (int i = 0; i < listSku.length; i++) {
            skuList.add(listSku[i]);
        }

        Bundle query = new Bundle();
        query.putStringArrayList(ITEM_ID_LIST, skuList);
        boolean result = false;
        
        Bundle skuDetails = mService.getSkuDetails(3, _context.getPackageName(), itemType, query);
        
        // A missing list with a non-OK code is reported with that code; a missing list with an OK
        // or absent code is reported as IABHELPER_BAD_RESPONSE, 102.
        if (!skuDetails.containsKey(DETAILS_LIST)) {
            int response = getResponseCodeFromBundle(skuDetails);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logDebug("SkuDetails failed: " + getResponseDesc(response));
                GIABResult r = new GIABResult(response, "SkuDetails failed : " + getResponseDesc(response));
                
                UnityPlayer.UnitySendMessage("INABSListener", "getSkuDetailsFail", r.toJson());
            } else {
            	GIABResult r = new GIABResult(IABHELPER_BAD_RESPONSE, "SkuDetails failed : " + getResponseDesc(response));
            	UnityPlayer.UnitySendMessage("INABSListener", "getSkuDetailsFail", r.toJson());
            }
        } else {
            ArrayList<String> responseList
                = skuDetails.getStringArrayList(DETAILS_LIST);

            for (String thisResponse : responseList) {
            	// Each detail string is parsed together with the queried item type, so one array
            	// can mix product and subscription entries.
            	GIABSkuDetails d = new GIABSkuDetails(itemType, thisResponse);            	
            	jarray.put(d.getJsonObject());
            }
            
            result = true;
        }
        
        return result;
    }

    /**
     * Lists in-app items first, then subscriptions, into one array. The subscription query runs
     * only if the in-app query succeeded, and the combined message goes out only if both did; each
     * failure has already been sent as getPurchasesFail by _getPurchase.
     */
    public void getPurchases() throws JSONException, RemoteException	{
        checkSetupDone("getPurchases");
        boolean result = false;
        
        String itemType = ITEM_TYPE_INAPP;
        JSONArray jarray = new JSONArray();
        
        result = _getPurchase(itemType, jarray);
        if(result == true)
        {
        	itemType = ITEM_TYPE_SUBS;
            result = _getPurchase(itemType, jarray);
            
            if (result == true)
            {
                UnityPlayer.UnitySendMessage("INABSListener", "getPurchases", jarray.toString());
            }
        }
        
        
    }
    
    /**
     * Same as the no-argument form, but for one item type, either "inapp" or "subs".
     */
    public void getPurchases(String itemType) throws JSONException, RemoteException
    {
    	checkSetupDone("getPurchases");
        boolean result = false;
        
        JSONArray jarray = new JSONArray();
        
        result = _getPurchase(itemType, jarray);
        
        if (result == true)
        {
            UnityPlayer.UnitySendMessage("INABSListener", "getPurchases", jarray.toString());
        }
    }
    
    /**
     * Pages through owned purchases: the first call passes a null token, and each later call
     * passes the token from the previous page. A failing page returns false after items from
     * earlier pages were already appended; the callers then drop the whole array because they send
     * nothing. Parse and remote exceptions propagate.
     */
    boolean _getPurchase(String itemType, JSONArray jarray) throws JSONException, RemoteException
    {
        String continueToken = null;

        do {
            Bundle ownedItems = mService.getPurchases(3, _context.getPackageName(),
                itemType, continueToken);

            int response = getResponseCodeFromBundle(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logError("getPurchases() failed: " + getResponseDesc(response));
                
                GIABResult r = new GIABResult(response, "getPurchases failed: " + getResponseDesc(response));
            	UnityPlayer.UnitySendMessage("INABSListener", "getPurchasesFail", r.toJson());
            	
                return false;
            }

            ArrayList<String> ownedSkus = ownedItems.getStringArrayList(
                INAPP_PURCHASE_ITEM_LIST);
            ArrayList<String> purchaseDataList = ownedItems.
                getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(
                INAPP_DATA_SIGNATURE_LIST);

            // The purchase data and signature lists are parallel, so the same index pairs an
            // item's JSON with its signature.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                // With auto-verify on, an item whose signature fails is skipped silently, and the
                // rest of the page is still reported.
                if(isAutoVerify == true){
                	if(!Security.verifyPurchase(mSignatureBase64, purchaseData, signature)){
                		continue;
                	}
                	GIABPurchase purchase = new GIABPurchase(itemType, purchaseData, signature);
                    jarray.put(purchase.getJsonObject());                    
                } else {
                	GIABPurchase purchase = new GIABPurchase(itemType, purchaseData, signature);
                    jarray.put(purchase.getJsonObject());
                }
            }

            // if continuationToken != null, call getPurchases again
            // and pass in the token to retrieve more items
            continueToken =
                ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));

        return true;
    }
    /**
     * The overloads without customvalue pass an empty string as the developer payload given to
     * getBuyIntent.
     */
    public void buyProduct(String sku){
    	buyProduct(sku, "");
    }
    public void buyProduct(String sku, String customvalue){
    	buyIntent(ITEM_TYPE_INAPP, sku, customvalue);
    }
    
    public void subscribeProduct(String sku){
    	subscribeProduct(sku, "");
    }
    
    public void subscribeProduct(String sku, String customvalue){
    	buyIntent(ITEM_TYPE_SUBS, sku, customvalue);
    }

    /**
     * checkSetupDone and flagStartAsync run outside the try, so their IllegalStateException
     * reaches the caller instead of becoming a Unity message. Each failure before the purchase
     * screen opens clears the async flag so that a retry can start. On success the flag stays set
     * until handleActivityResult runs.
     */
    void buyIntent(String itemType, String sku, String customvalue){
    	logDebug("====================================================0");
        checkSetupDone("buyIntent");
        flagStartAsync("buyIntent");

        // Uses the flag cached during setup rather than asking the service again.
        if ( itemType.equals( ITEM_TYPE_SUBS ) ) {
            if (!isSubscriptionsSupported) {
                flagEndAsync();

            	GIABResult r = new GIABResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available.");
            	UnityPlayer.UnitySendMessage("INABSListener", "getBuyProductFail", r.toJson());
            	
                return;
            }
        }

        // The service call uses API version 3 and this app's package name, like every other
        // service call here.
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, _context.getPackageName(), sku,
                    itemType, customvalue);
            
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
            	logDebug("====================================================1");
                
                flagEndAsync();
                
                String errorMessage = "Fail to buyIntent operation for sku " + sku; 
                GIABResult r = new GIABResult(response, errorMessage);
                UnityPlayer.UnitySendMessage("INABSListener", "getBuyProductFail", r.toJson());
                
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
            // handleActivityResult only parses results carrying 1001, and the stored item type
            // tells it whether to build an in-app or a subscription purchase.
            mRequestCode = 1001;
            mPurchasingItemType = itemType;
            ((Activity) _context).startIntentSenderForResult(pendingIntent.getIntentSender(),
            		mRequestCode, new Intent(),
                   0, 0, 0);
            
        } catch (IntentSender.SendIntentException e) {
        	logDebug("====================================================2");
        	
            flagEndAsync();
            
            String errorMessage = "SendIntentException while buyintent for sku " + sku;
            logError(errorMessage);
            
            GIABResult r = new GIABResult(IABHELPER_SEND_INTENT_FAILED, errorMessage);
            
            UnityPlayer.UnitySendMessage("INABSListener", "getBuyProductFail", r.toJson());
        } catch (RemoteException e) {
        	logDebug("====================================================3");
        	
            flagEndAsync();
            
            String errorMessage = "RemoteException while buyintent for sku " + sku;
            logError(errorMessage);
            
            GIABResult r = new GIABResult(IABHELPER_REMOTE_EXCEPTION, errorMessage);
            
            UnityPlayer.UnitySendMessage("INABSListener", "getBuyProductFail", r.toJson());
        }catch (java.lang.IllegalStateException e) {
            // Reported as IABHELPER_UNKNOWN_ERROR, 108.
            String errorMessage = "IllegalStateException while buyintent for sku " + sku;
            logError(errorMessage);
            
            GIABResult r = new GIABResult(IABHELPER_UNKNOWN_ERROR, errorMessage);     
            UnityPlayer.UnitySendMessage("INABSListener", "getBuyProductFail", r.toJson());
     
        }
    }
    
    /**
     * data is the JSON of a purchase; GIABPurchase(String) parses it, and its token is passed to
     * consumePurchase. On success, the parsed purchase is sent back as "consumePurchase";
     * otherwise the service code or a local code goes to "consumePurchaseFail". The caught
     * NullPointerException covers cases such as mService being null while the service is not
     * connected.
     */
    public void consumeProduct(String data){
    	try {
    		GIABPurchase purchase = new GIABPurchase(data);
    		
			int result = mService.consumePurchase(3, _context.getPackageName(), purchase.mToken);
			if (result == BILLING_RESPONSE_RESULT_OK) {
                UnityPlayer.UnitySendMessage("INABSListener", "consumePurchase", purchase.toJson());				
			} else {
			    logDebug("Error consuming consuming sku " + purchase.mSku + ". " + getResponseDesc(result));
			    
			    // Keeps the service's own result code, so getResponseDesc can turn it into text on
			    // the listener side too.
			    GIABResult r = new GIABResult(result, "Error consuming consuming sku " + purchase.mSku + ". " + getResponseDesc(result));
			    UnityPlayer.UnitySendMessage("INABSListener", "consumePurchaseFail", r.toJson());		        
			}			
		} catch (JSONException e) {
			logError("Failed to parse purchase data.");
            GIABResult r = new GIABResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            UnityPlayer.UnitySendMessage("INABSListener", "consumePurchaseFail", r.toJson());
	    } catch (RemoteException e) {
	    	GIABResult r = new GIABResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while consume product.");
	    	UnityPlayer.UnitySendMessage("INABSListener", "consumePurchaseFail", r.toJson());
        }catch ( NullPointerException  ne)
        {
        	GIABResult r = new GIABResult(IABHELPER_UNKNOWN_ERROR, "NullPointerException while consume product.");
        	UnityPlayer.UnitySendMessage("INABSListener", "consumePurchaseFail", r.toJson());
            return;
        }
    }
    
    /**
     * Consumes one at a time, and each element gets its own success or failure message; a failing
     * element does not stop the rest. A null array throws.
     */
    public void consumeProducts(String[] products){

    	for(int i=0;i<products.length;i++)
    	{
    		consumeProduct(products[i]);
    	}
    }
    
    /**
     * Asks the service live each call, unlike isSubscriptionsSupported, which returns the flag
     * cached at setup; a RemoteException counts as unsupported.
     */
    public boolean isBillingSupported()
    {
        try {
            int result = mService.isBillingSupported(3, _context.getPackageName(), ITEM_TYPE_INAPP);

            if (result == BILLING_RESPONSE_RESULT_OK)
                return true;
            else                
                return false;

        } catch (RemoteException e) {
        	return false;
        }


    }
    
    /**
     * An absent RESPONSE_CODE counts as OK, 0. A Long is narrowed to int, so Long 7 gives 7, and
     * any other type throws RuntimeException.
     */
    int getResponseCodeFromBundle(Bundle bundle) {
        Object responseCode = bundle.get(RESPONSE_CODE);
        if (responseCode == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (responseCode instanceof Integer) {
            return ((Integer)responseCode).intValue();
        } else if (responseCode instanceof Long) {
            return (int)((Long)responseCode).longValue();
        } else {
            throw new RuntimeException("Unexpected type for bundle response code: "
                        + responseCode.getClass().getName());
        }
    }
    
    /**
     * Same rules as getResponseCodeFromBundle, applied to the Intent's extras.
     */
    int getResponseCodeFromIntent(Intent intent) {
        Object responseCode = intent.getExtras().get(RESPONSE_CODE);
        if (responseCode == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (responseCode instanceof Integer) {
            return ((Integer)responseCode).intValue();
        } else if (responseCode instanceof Long) {
            return (int)((Long)responseCode).longValue();
        } else {
            throw new RuntimeException("Unexpected type for intent response code: " +
                        responseCode.getClass().getName());
        }
    }

    /**
     * The host activity's onActivityResult should pass its arguments here. checkSetupDone runs
     * first, so before setup it throws without clearing the flag. The async flag is then cleared
     * for any request code and before the null check, so a failed or foreign result still frees
     * buyIntent. It returns true for every code, including codes other than 1001, which produce no
     * message.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    	logDebug("====================================================");
    	logDebug("====================================================");
    	logDebug("====================================================");
    	logDebug("====================================================");
    	logDebug("====================================================");
    	logDebug("====================================================");
    	logDebug("====================================================");
        checkSetupDone("handleActivityResult");

        // end of async purchase operation that started in buyIntent
        flagEndAsync();

        // Without the result intent there is no response code or purchase data to read, so it is
        // reported as IABHELPER_BAD_RESPONSE, 102.
        if (data == null) {
            logError("Null data in IAB activity result.");
            
            GIABResult r = new GIABResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
            UnityPlayer.UnitySendMessage("INABSListener", "getBuyProductFail", r.toJson());
            
            return true;
        }

        if (requestCode == 1001)
        {
            int responseCode = getResponseCodeFromIntent(data);
            String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(INAPP_DATA_SIGNATURE);
            logDebug("Successful resultcode from purchase activity.");
            logDebug("Purchase data: " + purchaseData);
            logDebug("Data signature: " + dataSignature);
            logDebug("Extras: " + data.getExtras());
            logDebug("Expected item type: " + mPurchasingItemType);

            // An OK result that lacks the purchase data or the signature is reported as 108,
            // before any parsing is tried.
            if (resultCode == Activity.RESULT_OK && (purchaseData == null || dataSignature == null)) {
                logError("BUG: either purchaseData or dataSignature is null.");
                logDebug("Extras: " + data.getExtras().toString());
                
                GIABResult r = new GIABResult(IABHELPER_UNKNOWN_ERROR, "InAppBilling returned null purchaseData or dataSignature");
                UnityPlayer.UnitySendMessage("INABSListener", "getBuyProductFail", r.toJson());
                
                return true;
            }

            logDebug("Result code: " + resultCode);
            
            // The purchase JSON is parsed before verification, so malformed data reports 102 even
            // when the signature would match. Verification here ignores isAutoVerify.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    GIABPurchase purchase = new GIABPurchase(mPurchasingItemType, purchaseData, dataSignature);

                    String sku = purchase.getSku();                    
                    
                    // Verify signature
                    if(Security.verifyPurchase(mSignatureBase64, purchaseData, dataSignature))
                    {
                    	// On success, two messages follow in order: the purchase itself, then the
                    	// data and signature pair, for checks the listener may run elsewhere.
                    	logDebug("Purchase signature successfully verified.");
                        
                        GIABSignature s = new GIABSignature(purchaseData, dataSignature);
                        UnityPlayer.UnitySendMessage("INABSListener", "getBuyProduct", purchase.toJson());
                        UnityPlayer.UnitySendMessage("INABSListener", "verifySignature", s.toJson());
                            	
                    } else {
                            logError("Purchase signature verification FAILED for sku " + sku);                            
                            
                            GIABResult r = new GIABResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + sku);
                            UnityPlayer.UnitySendMessage("INABSListener", "getBuyProductFail", r.toJson());
                    }
                } catch (JSONException e) {
                    logError("Failed to parse purchase data.");
                    
                    GIABResult r = new GIABResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                    UnityPlayer.UnitySendMessage("INABSListener", "getBuyProductFail", r.toJson());
                }
            } else if ( resultCode == Activity.RESULT_FIRST_USER){
                // RESULT_FIRST_USER passes the service's own response code on to the listener.
                logDebug("Result code was OK but in-app billing response was not OK: " + getResponseDesc(responseCode));
                
            	UnityPlayer.UnitySendMessage("INABSListener", "getBuyProductFail", new GIABResult(responseCode, "Problem purchashing item.").toJson());
            	                
            } else if ( resultCode == Activity.RESULT_CANCELED && responseCode == BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE) {            	
                // This branch must stay above the plain cancel branch: a cancel with code 4 is
                // reported as item unavailable, 4, not as user cancelled, 105.
                logDebug("Purchase canceled - Response: " + getResponseDesc(responseCode));

            	UnityPlayer.UnitySendMessage("INABSListener", "getBuyProductFail", new GIABResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Purchase canceled - Response: " + getResponseDesc(responseCode)).toJson());
            }
            else if (resultCode == Activity.RESULT_CANCELED ) {
            	logDebug("Purchase canceled - Response: " + getResponseDesc(responseCode));

            	// user had canceled               
                UnityPlayer.UnitySendMessage("INABSListener", "getBuyProductFail", new GIABResult(IABHELPER_USER_CANCELLED, "User canceled.").toJson());
            } else {
                // Any other result code forwards the service code taken from the intent.
                logError("Purchase failed. Result code: " + Integer.toString(resultCode) + ". Response: " + getResponseDesc(responseCode));
                               
                UnityPlayer.UnitySendMessage("INABSListener", "getBuyProductFail", new GIABResult(responseCode, "Unknown purchase response.").toJson());
                
            }
        }
        
        return true;
    }

    /**
     * Codes of 100 and up index the helper table at code minus 100: 103 gives index 3,
     * "103:Purchase signature verification failed". Index 0 of that table is "0:OK", so code 100
     * maps there. 112 gives index 12, which equals the table length of 12, so it returns
     * "112:Unknown IAB Helper Error". Codes 0 to 8 index the service table, so 2 gives
     * "2:Unknown", and negative codes or codes 9 to 99 give "<code>:Unknown".
     */
    public static String getResponseDesc(int code) {
        String[] iab_msgs = ("0:OK/1:User Canceled/2:Unknown/" +
                "3:Billing Unavailable/4:Item unavailable/" +
                "5:Developer Error/6:Error/7:Item Already Owned/" +
                "8:Item not owned").split("/");
        String[] iabhelper_msgs = ("0:OK/" +
                                   "101:Remote exception during initialization/" +
                                   "102:Bad response received/" +
                                   "103:Purchase signature verification failed/" +
                                   "104:Send intent failed/" +
                                   "105:User cancelled/" +
                                   "106:Unknown purchase response/" +
                                   "107:Missing token/" +
                                   "108:Unknown error/" +
                                   "109:Subscriptions not available/" +
                                   "110:Invalid consumption attempt/" +
                                   "111:Item Not Available").split("/");

        if (code >= IABHELPER_ERROR_BASE) {
            int index = code - IABHELPER_ERROR_BASE;
            if (index >= 0 && index < iabhelper_msgs.length) return iabhelper_msgs[index];
            else return String.valueOf(code) + ":Unknown IAB Helper Error";
        } else if (code < 0 || code >= iab_msgs.length)
            return String.valueOf(code) + ":Unknown";
        else
            return iab_msgs[code];
    }

    /**
     * Guards the calls that need a finished setup; initialized is set only at the end of
     * onServiceConnected and cleared by dispose.
     */
    void checkSetupDone(String operation) {
        if (!initialized) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Only one async operation may run at a time: a second buyIntent while a purchase screen is
     * pending throws, naming the pending operation.
     */
    void flagStartAsync(String operation) {
        if (mAsyncInProgress) throw new IllegalStateException("Can't start async operation (" +
                operation + ") because another async operation(" + mAsyncOperation + ") is in progress.");
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * Safe to call when nothing is pending; it just resets the name and the flag again.
     */
    void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }
    
    /**
     * Debug output uses debugTag and appears only after enableDebug(true).
     */
    void logDebug(String msg)
    {
    	if(isDebug == true)
    		Log.d(debugTag, msg);
    }

    void logError(String msg) {
        Log.e(debugTag, "In-app billing error: " + msg);
    }

    void logWarn(String msg) {
        Log.w(debugTag, "In-app billing warning: " + msg);
    }

    /**
     * Runs the setup checks once the bind completes. A failed in-app check sends "setupFinished"
     * with the service code plus "notsupported", and leaves initialized false. A RemoteException
     * on that first check sends "setupFinished" with 101 only. Otherwise it sends "supported",
     * then checks subscriptions, sets initialized and sends "setupFinished" with 0.
     */
    public class BillingServiceConnection implements ServiceConnection
    {
		/**
		 * A RemoteException in the second block sends no "setupFinished" and leaves initialized
		 * false, although "supported" has already been sent by then.
		 */
		@Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
			mService = IInAppBillingService.Stub.asInterface(service);
            String packageName = _context.getPackageName();
            int response;
            try {
            	logDebug("====================================================1");
                logDebug("Checking for in-app billing 3 support.");

                // check for in-app billing v3 support
                response = mService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
                // A non-OK code here means the service does not offer version 3 for in-app items,
                // so both support flags are set false.
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    
                    GIABResult r = new GIABResult(response, "Error checking for billing v3 support.");
                    UnityPlayer.UnitySendMessage("INABSListener", "setupFinished", r.toJson());
                    
                    isSubscriptionsSupported = false;
                    isBillingSupported = false;
                    UnityPlayer.UnitySendMessage("INABSListener", "isBillingSupported", "notsupported");
                    return;
                }
            }
            catch (RemoteException e) {

            	GIABResult r = new GIABResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
            	UnityPlayer.UnitySendMessage("INABSListener", "setupFinished", r.toJson());
                return;
            }

            try {
                logDebug("In-app billing version 3 supported for " + packageName);
                isBillingSupported = true;
                UnityPlayer.UnitySendMessage("INABSListener", "isBillingSupported", "supported");
                response = mService.isBillingSupported(3, packageName, ITEM_TYPE_SUBS);
                // A missing subscription support does not fail setup; it only makes buyIntent
                // refuse "subs" purchases with code 109.
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    logDebug("Subscriptions AVAILABLE.");
                    isSubscriptionsSupported = true;
                }
                else {
                    logDebug("Subscriptions NOT AVAILABLE. Response: " + response);
                    isSubscriptionsSupported = false;
                }

                initialized = true;

                GIABResult r = new GIABResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
                UnityPlayer.UnitySendMessage("INABSListener", "setupFinished", r.toJson());
            }
            catch (RemoteException e) {
                // failure while checking subscription support is ignored
            }
		}

		/**
		 * Only mService is cleared here; initialized and mServiceConn keep their values.
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			logDebug("In App Billing service disconnected.");
			mService = null;			
		}
    }
    
}
