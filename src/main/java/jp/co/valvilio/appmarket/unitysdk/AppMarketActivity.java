/*
 * Bridges a Unity game to the market app's in-app billing and license checking through one
 * activity instance that Unity reaches via getInstance. Unity first calls setUp to name the game
 * object and method that receive replies, then initBilling and/or initLicense, then the query,
 * purchase, consume and license calls. Each request must pass checkBlocking, which refuses a new
 * request while an earlier one is inside its window and has not been answered. Every result is
 * built as a JSON array and sent back by callbackUnity as a header message followed by chunked
 * packets. Billing work runs through the IabHelper on the UI thread, and its listeners route
 * results using the shared mQueryInventorySpec and mPurchaseSpec fields.
 */
package jp.co.valvilio.appmarket.unitysdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.valvilio.appmarket.billing.IRakutenLicensingService;
import jp.co.valvilio.appmarket.common.android.IabHelper;
import jp.co.valvilio.appmarket.common.android.IabResult;
import jp.co.valvilio.appmarket.common.android.Inventory;
import jp.co.valvilio.appmarket.common.android.LogUtil;
import jp.co.valvilio.appmarket.common.android.Purchase;
import jp.co.valvilio.appmarket.common.android.SkuDetails;
import jp.co.valvilio.appmarket.common.android.TimeUtil;
import jp.co.valvilio.appmarket.license.AESObfuscator;
import jp.co.valvilio.appmarket.license.LicenseChecker;
import jp.co.valvilio.appmarket.license.LicenseCheckerCallback;
import jp.co.valvilio.appmarket.license.Policy;
import jp.co.valvilio.appmarket.license.ServerManagedPolicy;
import jp.co.valvilio.appmarket.license.StrictPolicy;
import jp.co.valvilio.appmarket.license.util.Base64DecoderException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppMarketActivity extends UnityPlayerNativeActivity {

	/**
	 * AppMarketBilling
	 */
	private IRakutenLicensingService mService;
	/**
	 * Created by initBilling and disposed and nulled in onDestroy; every billing entry point and
	 * listener checks it for null first, so a null value means billing is unavailable.
	 */
	private IabHelper mHelper;

	/**
	 * AppMarketLicenseVAL
	 */
	// Generate 20 random bytes, and put them here.
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0 };

	/**
	 * Request code for both one-time and subscription purchase flows; onActivityResult offers
	 * every result to the helper first.
	 */
	private static final int RC_REQ_PURCHASE = 10001;
	/**
	 * Length of the duplicate-request window used by checkBlocking; the debug log reports it in
	 * milliseconds, so 15 * 1000 is 15 seconds.
	 */
	private static final long BLOCK_MSEC = 15 * 1000;
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
	 * after destruction.
	 */
	private static AppMarketActivity sInstance = null;
	/**
	 * Built by initLicense; while it is null, checkLicense reports an error instead of checking.
	 */
	private LicenseChecker mChecker = null;
	/**
	 * Target of every UnitySendMessage; setUp must set it and mMethodName before the init calls
	 * will proceed.
	 */
	private String mGameObjectName = null;
	private String mMethodName = null;
	/**
	 * Time the pending request was admitted; 0 means nothing is pending, and callbackUnity resets
	 * it to 0 whenever any reply is sent.
	 */
	private long mBlockStartAt = 0;
	/**
	 * Base64 public key from setUp, handed to both the IabHelper and the LicenseChecker.
	 */
	private String mLicenseKey = null;
	/**
	 * Purchases keyed by SKU, filled by inventory queries and finished purchase flows; consume can
	 * only act on an item found here, and a later entry for the same SKU replaces the earlier one.
	 */
	private Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();
	/**
	 * Tells the shared inventory listener whether the running query came from queryInventory or
	 * querySkuDetails; set on the UI thread just before each query starts.
	 */
	private QueryInventorySpec mQueryInventorySpec = QueryInventorySpec.INVENTORY;
	/**
	 * Tells the purchase listener which reply label to use; set together with mPayload just before
	 * a flow launches.
	 */
	private PurchaseSpec mPurchaseSpec = PurchaseSpec.IN_APP;
	/**
	 * Turned on by setRunningAsDebug; gates all debugLog* output and the helper's debug logging,
	 * which initBilling reads only when it creates the helper.
	 */
	private boolean mIsDebugBuild = false;
	/**
	 * Developer payload of the most recent purchase flow, compared with the payload on the
	 * returned purchase.
	 */
	private String mPayload = null;

	public static AppMarketActivity getInstance() {
		return sInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Published before binding so Unity can reach the activity as soon as it exists; any
			// failure here aborts creation by rethrowing.
			AppMarketActivity.sInstance = this;
			// bind service
			Intent serviceIntent = new Intent("jp.co.valvilio.appmarket.billing.CHECK_LICENSE");
			// Setting the package makes the intent explicit, so only the market app's service is
			// bound; binding and the unbind in onDestroy both go through the application context
			// and must stay matched.
			serviceIntent.setPackage("jp.co.valvilio.appmarket");
			this.getApplicationContext().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			debugLogError(e);
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		debugLogInfo("onDestroy");
		// Cleared first so callers stop getting a destroyed activity; nulling the helper makes
		// every listener drop late results, since each checks mHelper.
		AppMarketActivity.sInstance = null;

		// very important:
		debugLogInfo("Destroying helper.");
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}

		// unbind service
		if (mServiceConn != null) {
			this.getApplicationContext().unbindService(mServiceConn);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		debugLogInfo("onActivityResult " + requestCode + ", " + resultCode + ", " + data);
		// The helper gets first refusal on every activity result, including RC_REQ_PURCHASE
		// results; anything it does not claim, or every result when billing was never initialized,
		// goes to the Unity activity.
		if (null == mHelper || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			debugLogInfo("onActivityResult handled by IABUtil.");
		}
	}

	/**
	 * Methods for Unity
	 */
	public void setUp(String base64EncodedPublicKey, String gameObjectName, String methodName) {
		// Must be called first: it stores the reply target and public key that every other entry
		// point uses. A null game object aborts without storing anything, while a null method name
		// only warns and is stored, which leaves the init calls refusing to run.
		debugLogInfo("setUp " + LogUtil.extract(base64EncodedPublicKey) + ", " + LogUtil.extract(gameObjectName) + ", "
				+ LogUtil.extract(methodName));
		try {
			if (null == gameObjectName) {
				debugLogWarn("null gameObjectName");
				return;
			}
			if (null == methodName) {
				debugLogWarn("null methodName");
			}
			// Admitting setUp opens the blocking window, which the SET_UP reply below closes
			// again.
			if (!checkBlocking(CallbackSpec.SET_UP)) {
				return;
			}
			// envs
			mLicenseKey = base64EncodedPublicKey;
			mGameObjectName = gameObjectName;
			mMethodName = methodName;
			// callback
			Thread.sleep(20);
			JSONArray arr = new JSONArray();
			callbackUnity(CallbackSpec.SET_UP, arr);
		} catch (Exception e) {
			debugLogError(e);
			throw new RuntimeException(e);
		}
	}

	public void initBilling() {
		debugLogInfo("initBilling");
		try {
			// Without a reply target no callback could be delivered, so this returns silently
			// rather than reporting an error.
			if (null == mGameObjectName || null == mMethodName) {
				debugLogWarn("setUp has not done.");
				return;
			}
			if (!checkBlocking(CallbackSpec.INIT_BILLING)) {
				return;
			}
			// Debug logging is fixed from mIsDebugBuild here, so setRunningAsDebug must come first
			// to affect the helper.
			mHelper = new IabHelper(this, mLicenseKey);
			// enable debug logging (for a production application, you should
			// set this to false).
			mHelper.enableDebugLogging(mIsDebugBuild);

			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The setup result arrives in mSetUpFinishedListener, whose INIT_BILLING reply
					// ends the blocking window.
					mHelper.startSetup(mSetUpFinishedListener);
				}
			});
		} catch (Exception e) {
			// Failures are reported to Unity as an ERROR reply of ["initBilling", message] instead
			// of being rethrown as setUp does.
			debugLogError(e);
			try {
				JSONArray paramsJson = new JSONArray();
				paramsJson.put(CallbackSpec.INIT_BILLING.LABEL);
				paramsJson.put("unexpected error " + e.getMessage());
				callbackUnity(CallbackSpec.ERROR, paramsJson);
			} catch (Exception ee) {
				debugLogError(ee);
			}
		}
	}

	public void initLicense(String policyName) {
		debugLogInfo("initLicense " + policyName);
		try {
			if (null == mGameObjectName || null == mMethodName) {
				debugLogWarn("setUp has not done.");
				return;
			}
			if (!checkBlocking(CallbackSpec.INIT_LICENSE)) {
				return;
			}
			// Construct the LicenseChecker with a policy.
			Policy policy = policyByName(policyName);
			if (null == policy) {
				throw new RuntimeException("invalid policyName " + policyName);
			}
			mChecker = new LicenseChecker(this, policy, mLicenseKey);
			// callback
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(20);
						JSONArray arr = new JSONArray();
						callbackUnity(CallbackSpec.INIT_LICENSE, arr);
					} catch (Exception e) {
						debugLogError(e);
					}
				}
			}).start();
		} catch (Exception e) {
			debugLogError(e);
			try {
				JSONArray paramsJson = new JSONArray();
				paramsJson.put(CallbackSpec.INIT_LICENSE.LABEL);
				paramsJson.put("unexpected error " + e.getMessage());
				callbackUnity(CallbackSpec.ERROR, paramsJson);
			} catch (Exception ee) {
				debugLogError(ee);
			}
		}
	}

	public void checkLicense() throws JSONException, RemoteException, Base64DecoderException {
		debugLogInfo("checkLicense");
		// Reported as an ERROR without opening the blocking window; checkLicense only proceeds
		// once initLicense has built mChecker.
		if (null == mChecker) {
			try {
				JSONArray paramsJson = new JSONArray();
				paramsJson.put(CallbackSpec.CHECK_LICENSE.LABEL);
				paramsJson.put("initLicense has not called successfully.");
				callbackUnity(CallbackSpec.ERROR, paramsJson);
			} catch (Exception e) {
				debugLogError(e);
			}
			return;
		}
		if (!checkBlocking(CallbackSpec.CHECK_LICENSE)) {
			debugLogInfo("checkLicense blocked");
			return;
		}
		debugLogInfo("start checkAccess");
		// Call checkAccess() on the LicenseChecker object.
		mChecker.checkAccess(new LicenseCheckerCallback() {

			@Override
			public void allow(int reason) {
				// Each outcome replies with two booleans: allow sends [true, true], dontAllow
				// [true, false] and applicationError [false, false], so the first tells whether an
				// answer was obtained and the second whether access was granted.
				debugLogInfo("allow " + reason);
				JSONArray params = new JSONArray();
				params.put(true);
				params.put(true);
				try {
					callbackUnity(CallbackSpec.CHECK_LICENSE, params);
				} catch (JSONException e) {
					debugLogError(e);
				}
			}

			@Override
			public void dontAllow(int reason) {
				debugLogInfo("dontAllow " + reason);
				JSONArray params = new JSONArray();
				params.put(true);
				params.put(false);
				try {
					callbackUnity(CallbackSpec.CHECK_LICENSE, params);
				} catch (JSONException e) {
					debugLogError(e);
				}
			}

			@Override
			public void applicationError(int errorCode) {
				debugLogInfo("applicationError " + errorCode);
				JSONArray params = new JSONArray();
				params.put(false);
				params.put(false);
				try {
					callbackUnity(CallbackSpec.CHECK_LICENSE, params);
				} catch (JSONException e) {
					debugLogError(e);
				}
			}
		});
	}

	public void queryInventory() throws JSONException {
		debugLogInfo("queryInventory");
		// Unlike the other billing calls the error text here is "helper is null"; the blocking
		// window is untouched on this path.
		if (null == mHelper) {
			try {
				JSONArray paramsJson = new JSONArray();
				paramsJson.put(CallbackSpec.QUERY_INVENTORY.LABEL);
				paramsJson.put("helper is null");
				callbackUnity(CallbackSpec.ERROR, paramsJson);
			} catch (Exception e) {
				debugLogError(e);
			}
			return;
		}
		if (!checkBlocking(CallbackSpec.QUERY_INVENTORY)) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Set on the UI thread right before the query so the shared listener replies under
				// QUERY_INVENTORY.
				mQueryInventorySpec = QueryInventorySpec.INVENTORY;
				mHelper.queryInventoryAsync(true, mGotInventoryListener);
			}
		});
	}

	public void launchPurchaseFlow(final String itemId, final String payload) throws JSONException {
		debugLogInfo("launchPurchaseFlow " + itemId + ", " + payload);
		if (null == mHelper) {
			try {
				JSONArray paramsJson = new JSONArray();
				paramsJson.put(CallbackSpec.LAUNCH_PURCHASE_FLOW.LABEL);
				paramsJson.put("initBilling has not called successfully.");
				callbackUnity(CallbackSpec.ERROR, paramsJson);
			} catch (Exception e) {
				debugLogError(e);
			}
			return;
		}
		if (!checkBlocking(CallbackSpec.LAUNCH_PURCHASE_FLOW)) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// mPurchaseSpec and mPayload are written together on the UI thread before launch
				// because mPurchaseFinishedListener reads both to pick the reply label and check
				// the payload.
				mPurchaseSpec = PurchaseSpec.IN_APP;
				mPayload = payload;
				mHelper.launchPurchaseFlow(AppMarketActivity.this, itemId, RC_REQ_PURCHASE, mPurchaseFinishedListener, payload);
			}
		});
	}

	public void launchSubscriptionPurchaseFlow(final String itemId, final String payload) throws JSONException {
		debugLogInfo("launchSubscriptionPurchaseFlow " + itemId + ", " + payload);
		if (null == mHelper) {
			try {
				JSONArray paramsJson = new JSONArray();
				paramsJson.put(CallbackSpec.LAUNCH_SUBSCRIPTION_PURCHASE_FLOW.LABEL);
				paramsJson.put("initBilling has not called successfully.");
				callbackUnity(CallbackSpec.ERROR, paramsJson);
			} catch (Exception e) {
				debugLogError(e);
			}
			return;
		}
		if (!checkBlocking(CallbackSpec.LAUNCH_SUBSCRIPTION_PURCHASE_FLOW)) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Same flow as launchPurchaseFlow, but marked SUBSCRIPTION so the reply is
				// labelled launchSubscriptionPurchaseFlow.
				mPurchaseSpec = PurchaseSpec.SUBSCRIPTION;
				mPayload = payload;
				mHelper.launchSubscriptionPurchaseFlow(AppMarketActivity.this, itemId, RC_REQ_PURCHASE, mPurchaseFinishedListener, payload);
			}
		});
	}

	public void querySkuDetails(final String[] itemIds) throws JSONException {
		debugLogInfo("querySkuDetails " + LogUtil.extract(itemIds));
		if (null == mHelper) {
			try {
				JSONArray paramsJson = new JSONArray();
				paramsJson.put(CallbackSpec.QUERY_SKU_DETAILS.LABEL);
				paramsJson.put("initBilling has not called successfully.");
				callbackUnity(CallbackSpec.ERROR, paramsJson);
			} catch (Exception e) {
				debugLogError(e);
			}
			return;
		}
		if (!checkBlocking(CallbackSpec.QUERY_SKU_DETAILS)) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Copies the requested IDs into a list for the helper; an empty array still runs
				// the query, and mQueryInventorySpec makes the shared listener reply with SKU
				// details instead of purchases.
				List<String> moreSkus = new ArrayList<String>();
				for (String itemId : itemIds) {
					moreSkus.add(itemId);
				}
				mQueryInventorySpec = QueryInventorySpec.SKU_DETAILS;
				mHelper.queryInventoryAsync(true, moreSkus, mGotInventoryListener);
			}
		});
	}

	public void consume(final String itemId) throws JSONException {
		debugLogInfo("consume " + itemId);
		if (null == mHelper) {
			try {
				JSONArray paramsJson = new JSONArray();
				paramsJson.put(CallbackSpec.CONSUME.LABEL);
				paramsJson.put("initBilling has not called successfully.");
				callbackUnity(CallbackSpec.ERROR, paramsJson);
			} catch (Exception e) {
				debugLogError(e);
			}
			return;
		}

		if (!checkBlocking(CallbackSpec.CONSUME)) {
			return;
		}
		// Only purchases already seen by queryInventory or a purchase flow can be consumed; the
		// lookup is by SKU.
		final Purchase purchase = mPurchases.get(itemId);
		if (null == purchase) {
			try {
				// An unknown item is answered as a CONSUME reply carrying a failed result with
				// code 8 and a message, not as an ERROR reply, and this reply also ends the
				// blocking window.
				IabResult result = new IabResult(8, "null purchase for " + itemId);
				JSONArray paramsJson = new JSONArray();
				paramsJson.put(result.toJSON());
				callbackUnity(CallbackSpec.CONSUME, paramsJson);
			} catch (Exception e) {
				debugLogError(e);
			}
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The outcome comes back through mConsumeFinishedListener as a CONSUME reply.
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
		});
	}

	public void setRunningAsDebug() {
		// Affects only logs written after this call, and helper logging only for helpers that
		// initBilling creates afterward.
		mIsDebugBuild = true;
	}

	/**
	 * Internal Methods.
	 */
	private void callbackUnity(CallbackSpec callbackSpec, JSONArray paramsJsonArr) throws JSONException {
		// Sends one reply to the Unity object named in setUp: first "label:count", then count
		// packets of the JSON text for Unity to join. For example a 2500-character body gives
		// packets of 1024, 1024 and 452 characters and the header "consume:3". Since even an empty
		// array serializes as "[]", count is at least 1.
		debugLogInfo("callbackUnity " + callbackSpec + ", " + paramsJsonArr);
		final String body = paramsJsonArr.toString();
		final List<String> packets = new ArrayList<String>();
		int pos = 0;
		// split the body into packets of at most 1024 characters
		while (pos < body.length()) {
			// len is the remaining length capped at 1024; pos always advances by a full 1024,
			// which ends the loop once it passes the end.
			int len = body.length() - pos;
			if (1024 < len) {
				len = 1024;
			}
			packets.add(body.substring(pos, pos + len));
			pos += 1024;
		}
		// send first message
		String firstMessage = callbackSpec.LABEL + ":" + packets.size();
		debugLogInfo("firstMessage " + firstMessage);
		debugLogInfo("body: " + body);
		// The header goes out on the calling thread before the packet thread starts, so it reaches
		// Unity ahead of the packets.
		UnityPlayer.UnitySendMessage(mGameObjectName, mMethodName, firstMessage);

		// send packets
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Packets go out in order from one background thread with a 50 ms pause after
				// each, so a reply of n packets takes about n × 50 ms to deliver.
				for (String packet : packets) {
					try {
						debugLogInfo("packet: " + packet);
						UnityPlayer.UnitySendMessage(mGameObjectName, mMethodName, packet);
						// TODO: remove following sleep
						// CPUが十分に速くないと,このスリープを入れないと,
						// 送信をUnity側で取りこぼす
						Thread.sleep(50);
					} catch (InterruptedException e) {
						debugLogError(e);
					}
				}
			}
		}).start();
		// Clearing the admission time ends the blocking window as soon as any reply, including an
		// ERROR, has been queued, so the next request is admitted at once.
		mBlockStartAt = 0;
	}

	/**
	 * Some behaivours (ex, onAcitivityResult) has effect for unity state. So, I block duplicated calls to work fine.
	 */
	private boolean checkBlocking(CallbackSpec spec) throws JSONException {
		// A request is refused while less than BLOCK_MSEC has passed since the last admitted one
		// and no reply has cleared mBlockStartAt. With mBlockStartAt at 0 the difference is the
		// whole current time and the call passes; a second call 5000 ms after an admitted one
		// still awaiting its reply gives 5000 < 15000 and gets an ERROR reply of [label, "blocked.
		// duplicated request."].
		long diff = TimeUtil.now() - mBlockStartAt;
		if (BLOCK_MSEC > diff) {
			debugLogInfo("blocked. elapsed " + diff + " / " + BLOCK_MSEC + " msec");
			JSONArray arr = new JSONArray();
			arr.put(spec.LABEL);
			arr.put("blocked. duplicated request.");
			callbackUnity(CallbackSpec.ERROR, arr);
			return false;
		}
		// Admission records the current time, opening a window that lasts until callbackUnity
		// sends any reply or BLOCK_MSEC elapses, whichever comes first.
		mBlockStartAt = TimeUtil.now();
		return true;
	}

	/**
	 * All debugLog* helpers write only after setRunningAsDebug, so without it nothing is logged
	 * through them.
	 */
	private void debugLogInfo(String string) {
		if (mIsDebugBuild) {
			LogUtil.i(this, string);
		}
	}

	private void debugLogWarn(Exception e) {
		if (mIsDebugBuild) {
			LogUtil.w(this, e);
		}
	}

	private void debugLogWarn(String string) {
		if (mIsDebugBuild) {
			LogUtil.w(this, string);
		}
	}

	private void debugLogError(Exception e) {
		if (mIsDebugBuild) {
			LogUtil.e(e);
		}
	}

	/**
	 * Modules for AppMarketBilling.
	 */

	/**
	 * AppMarketBilling service connection.
	 */
	private final ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			debugLogInfo("onServiceDisconnected " + name);
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			debugLogInfo("onServiceConnected " + name);
			// The binder is wrapped as the service interface and kept in mService until the
			// connection drops.
			mService = IRakutenLicensingService.Stub.asInterface(service);
		}
	};

	/**
	 * AppMarketBilling Listeners for Unity Callback.
	 */
	// Listener that's called when we finish service check up.
	private IabHelper.OnIabSetupFinishedListener mSetUpFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
		// Forwards the setup result as [result] under INIT_BILLING even when setup failed, so
		// Unity must inspect the result; a helper disposed in the meantime suppresses the reply.
		public void onIabSetupFinished(IabResult result) {
			debugLogInfo("onIabSetupFinished " + result);
			try {
				if (null == mHelper) {
					debugLogWarn("mHelper is null");
					return;
				}
				JSONArray paramsJson = new JSONArray();
				paramsJson.put(result.toJSON());
				callbackUnity(CallbackSpec.INIT_BILLING, paramsJson);
			} catch (Exception e) {
				debugLogError(e);
			}
		}
	};

	// Listener that's called when we finish querying the items and subscriptions we own
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			debugLogInfo("onQueryInventoryFinished.");
			try {
				if (null == mHelper) {
					debugLogWarn("mHelper is null");
					return;
				}
				JSONArray paramsJson = new JSONArray();
				paramsJson.put(result.toJSON());
				// The spec set by the last query decides the reply: INVENTORY caches every owned
				// purchase by SKU and replies [result, inventory], SKU_DETAILS replies [result,
				// {sku: details}]. With a null inventory only [result] is sent, so the array
				// length varies.
				if (QueryInventorySpec.INVENTORY.equals(mQueryInventorySpec)) {
					if (null != inventory) {
						for (Purchase p : inventory.getAllPurchases()) {
							mPurchases.put(p.getSku(), p);
						}
						paramsJson.put(inventory.toJSON());
					}
					callbackUnity(CallbackSpec.QUERY_INVENTORY, paramsJson);
				} else if (QueryInventorySpec.SKU_DETAILS.equals(mQueryInventorySpec)) {
					if (null != inventory) {
						Map<String, SkuDetails> skus = inventory.getSkuMap();
						JSONObject o = new JSONObject();
						for (String k : skus.keySet()) {
							o.put(k, skus.get(k).toJSON());
						}
						paramsJson.put(o);
					}
					callbackUnity(CallbackSpec.QUERY_SKU_DETAILS, paramsJson);
				}
			} catch (Exception e) {
				debugLogError(e);
			}
		}
	};

	// Callback for when a purchase is finished
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// A successful purchase whose developer payload differs from the launched one gets an
		// ERROR reply naming the flow, and is neither cached nor reported as a purchase.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			debugLogInfo("onIabPurchaseFinished: " + result + ", purchase: " + purchase);
			try {
				// if we were disposed of in the meantime, quit.
				if (null == mHelper) {
					return;
				}
				if (result.isSuccess() && null != purchase) {
					// check developerPayload
					if (!purchase.getDeveloperPayload().equals(mPayload)) {
						debugLogWarn("payload not match " + mPayload + ", " + purchase.getDeveloperPayload());
						JSONArray arr = new JSONArray();
						if (PurchaseSpec.SUBSCRIPTION == mPurchaseSpec) {
							arr.put(CallbackSpec.LAUNCH_SUBSCRIPTION_PURCHASE_FLOW.LABEL);
						} else {
							arr.put(CallbackSpec.LAUNCH_PURCHASE_FLOW.LABEL);
						}
						arr.put("invalid payload");
						callbackUnity(CallbackSpec.ERROR, arr);
						return;
					}
				}
				// Otherwise the reply is [result] or [result, purchase]; a non-null purchase is
				// cached even when the result is a failure, and mPurchaseSpec picks the label.
				JSONArray paramsJson = new JSONArray();
				paramsJson.put(result.toJSON());
				if (null != purchase) {
					mPurchases.put(purchase.getSku(), purchase);
					paramsJson.put(purchase.toJSON());
				}
				if (PurchaseSpec.SUBSCRIPTION == mPurchaseSpec) {
					callbackUnity(CallbackSpec.LAUNCH_SUBSCRIPTION_PURCHASE_FLOW, paramsJson);
				} else {
					callbackUnity(CallbackSpec.LAUNCH_PURCHASE_FLOW, paramsJson);
				}
			} catch (Exception e) {
				debugLogError(e);
			}
		}
	};

	// Callback that notifies when a consumption operation finishes.
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			LogUtil.d(this, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			try {
				if (null == mHelper) {
					return;
				}
				// Replies [result] or [result, purchase] under CONSUME whether or not consumption
				// succeeded.
				JSONArray paramsJson = new JSONArray();
				paramsJson.put(result.toJSON());
				if (null != purchase) {
					paramsJson.put(purchase.toJSON());
				}
				callbackUnity(CallbackSpec.CONSUME, paramsJson);
			} catch (Exception e) {
				debugLogError(e);
			}
		}
	};

	/**
	 * Modules for AppMarketVAL
	 */
	private Policy policyByName(String policyName) {
		if (StrictPolicy.class.getSimpleName().equals(policyName)) {
			return new StrictPolicy();
		} else if (ServerManagedPolicy.class.getSimpleName().equals(policyName)) {
			// Construct the Policy with an obfuscator.
			return new ServerManagedPolicy(this, new AESObfuscator(SALT, getApplication().getPackageName(), "android_id"));
		} else {
			return null;
		}
	}

	/**
	 * Each LABEL is both the header prefix in callbackUnity and the first element of ERROR
	 * replies, so renaming one changes what Unity receives.
	 */
	private static enum CallbackSpec {
		SET_UP("setUp"), //
		INIT_LICENSE("initLicense"), //
		INIT_BILLING("initBilling"), //
		CHECK_LICENSE("checkLicense"), //
		QUERY_INVENTORY("queryInventory"), //
		QUERY_SKU_DETAILS("querySkuDetails"), //
		LAUNCH_PURCHASE_FLOW("launchPurchaseFlow"), //
		LAUNCH_SUBSCRIPTION_PURCHASE_FLOW("launchSubscriptionPurchaseFlow"), //
		CONSUME("consume"), //
		ERROR("error"); //

		public final String LABEL;

		private CallbackSpec(String label) {
			LABEL = label;
		}
	};

	/**
	 * Distinguishes the two uses of the shared inventory listener.
	 */
	private static enum QueryInventorySpec {
		INVENTORY, SKU_DETAILS //
	}

	/**
	 * Chooses between the two purchase-flow reply labels.
	 */
	private static enum PurchaseSpec {
		IN_APP, SUBSCRIPTION
	};

}
