/*
 * Sells point packs through Google Play Billing and reports each completed purchase to the app's
 * server. On create it connects the billing client, and the chain runs from the purchase query to
 * settling pending local records, then fetching the server's sale items, then querying Play for
 * their details, and finally showing one image per point tier. Tapping a tier launches the Play
 * purchase flow, and Play's callback consumes the purchase. The purchase is then recorded in the
 * local billing database and settled with the server, and the activity relaunches itself. Status
 * codes in the database track each purchase's step: "1" for consumed, "2" for settled, and "3" for
 * a settlement that failed on its first try.
 */
package com.cytevik.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.cytevik.app.data.ApiRequestTask;
import com.cytevik.app.data.BillingDatabase;
import com.cytevik.app.data.BlowfishCipher;
import com.cytevik.app.data.Callback;
import com.cytevik.app.data.JsonResponseParser;
import com.cytevik.app.data.ProfileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PointActivity extends BaseActivity implements PurchasesUpdatedListener {
	/**
	 * Server sale items keyed by integer and sorted by key; each value is a sub-map holding at
	 * least "product_id" and "point".
	 */
	Map<Integer, Object> pointItems;
	/**
	 * Details returned by the last successful Play query; purchases are launched only for SKUs
	 * found here.
	 */
	List<SkuDetails> skuDetailsList;
	private BillingClient billingClient;
	/**
	 * Each tier's product id stays null until the server lists it and Play returns details for it;
	 * non-null makes the tier's image visible.
	 */
	String productId50;
	String productId105;
	String productId220;
	String productId340;
	String productId580;
	String productId1180;
	String productId1800;
	String productId2500;
	String productId3800;
	ImageView point50Image;
	ImageView point105Image;
	ImageView point220Image;
	ImageView point340Image;
	ImageView point580Image;
	ImageView point1180Image;
	ImageView point1800Image;
	ImageView point2500Image;
	ImageView point3800Image;
	TextView purchasedText;
	TextView canceledText;
	TextView refundedText;
	TextView itemUnavailableText;
	BillingDatabase purchaseDatabase;
	List<String> productIds = new ArrayList<>();
	/**
	 * When set, Play's static test product ids are queried and their buttons shown, and a failed
	 * settlement response does not stop the purchase from being marked settled.
	 */
	boolean testMode = false;
	/**
	 * Set only by onPause, so the first onResume after onCreate does not repeat the purchase query
	 * that the billing setup already starts.
	 */
	public boolean paused = false;
	/**
	 * Blocks a second purchase flow until handleBillingResult clears it.
	 */
	public boolean purchaseInProgress = false;

	/**
	 * Restarts this activity with the "buy_completed" extra so the new instance shows the
	 * completion panel; the billing connection is ended here because the new instance opens its
	 * own.
	 */
	public void relaunchAfterPurchase() {
		Intent intent = new Intent(this, PointActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("buy_completed", 1);
		startActivity(intent);
		if (billingClient != null) {
			billingClient.endConnection();
			billingClient = null;
		}
		finish();
	}

	public void settlePendingPurchases() {
		// Records with status "1" or "3" have not been confirmed by the server yet
		ArrayList<HashMap<String, String>> results = purchaseDatabase.getHistoryByStatus("1");
		results.addAll(purchaseDatabase.getHistoryByStatus("3"));
		// With no unsettled records, the normal chain of loading the sale items goes on.
		if(results.size() == 0 || results.size() <= 0) {
			fetchSalesItems();
			return;
		}

		HashMap<String, String> map = results.get(0);
		String orderId = map.get("orderId");
		String productId = map.get("sku");
		String purchaseToken = map.get("token");
		// Only the first unsettled record is retried per call, and on success settlePurchase
		// relaunches the activity, which repeats this check for the next record. The order time
		// sent is the current nanoTime, not the Play purchase time.
		settlePurchase(productId, orderId, System.nanoTime(), true);
	}

	/**
	 * Clears the in-progress flag and the purchase text, then maps a failed Play response to a
	 * message. SERVICE_DISCONNECTED, DEVELOPER_ERROR and ERROR go to an empty handler, as do
	 * USER_CANCELED and ITEM_UNAVAILABLE.
	 */
	public void handleBillingResult(int responseCode) {
		purchaseInProgress = false;
		TextView purchaseTextView = findViewById(R.id.text_view_purchase);
		purchaseTextView.setText("");
		switch (responseCode) {
			case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
				showNotSupportedMessage();
				purchaseTextView.setText("FEATURE_NOT_SUPPORTED");
				break;
			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
			case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
			case BillingClient.BillingResponseCode.ERROR:
				onBillingErrorIgnored();
				break;

			case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
				showUnavailableMessage();
				break;
			case BillingClient.BillingResponseCode.USER_CANCELED:
			case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
				onPurchasePending();
				break;
		}
	}


	/**
	 * Matches each server item against the SKUs Play returned. For example, an item with point
	 * "220" whose product_id is among the returned SKUs sets productId220, and its image then
	 * becomes visible; items Play did not return keep their image hidden.
	 */
	public void showAvailableProducts(List<SkuDetails> skuDetailsList) {
		for (Map.Entry<Integer, Object> entry : pointItems.entrySet()) {
			Map<String, Object> itemMap = ProfileUtils.getSubMapByIntKey(pointItems, entry.getKey());
			for(SkuDetails skuDetail: skuDetailsList) {
				String sku = skuDetail.getSku();
				if(itemMap.get("product_id").equals(sku)) {
					switch((String)itemMap.get("point")) {
						case "50":
							productId50 = (String)itemMap.get("product_id");
							break;
						case "105":
							productId105 = (String)itemMap.get("product_id");
							break;
						case "220":
							productId220 = (String)itemMap.get("product_id");
							break;
						case "340":
							productId340 = (String)itemMap.get("product_id");
							break;
						case "580":
							productId580 = (String)itemMap.get("product_id");
							break;
						case "1180":
							productId1180 = (String)itemMap.get("product_id");
							break;
						case "1800":
							productId1800 = (String)itemMap.get("product_id");
							break;
						case "2500":
							productId2500 = (String)itemMap.get("product_id");
							break;
						case "3800":
							productId3800 = (String)itemMap.get("product_id");
							break;
					}
				}
			}
		}

		// The image updates are posted back to the UI thread because this can run from a billing
		// callback.
		final Activity host = this;
		(new Thread(new Runnable() {
			@Override
			public void run() {
				host.runOnUiThread(new Runnable() {
					public void run() {
						if(productId50 != null) {
							point50Image.setVisibility(View.VISIBLE);
						}
						if(productId105 != null) {
							point105Image.setVisibility(View.VISIBLE);
						}
						if(productId220 != null) {
							point220Image.setVisibility(View.VISIBLE);
						}
						if(productId340 != null) {
							point340Image.setVisibility(View.VISIBLE);
						}
						if(productId580 != null) {
							point580Image.setVisibility(View.VISIBLE);
						}
						if(productId1180 != null) {
							point1180Image.setVisibility(View.VISIBLE);
						}
						if(productId1800 != null) {
							point1800Image.setVisibility(View.VISIBLE);
						}
						if(productId2500 != null) {
							point2500Image.setVisibility(View.VISIBLE);
						}
						if(productId3800 != null) {
							point3800Image.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		})).start();
	}

	/**
	 * Returns the matching details (the last match if repeated). If the list is null or has no
	 * match, which includes a null productId, it shows the no-item alert and returns null.
	 */
	public SkuDetails findSkuDetails(String productId) {
		SkuDetails skuDetails = null;
		if (skuDetailsList != null) {
			for (SkuDetails skuDetail : skuDetailsList) {
				if (skuDetail.getSku().equals(productId)) {
					skuDetails = skuDetail;
				}
			}
			if (skuDetails != null) {
				return skuDetails;
			}
		}
		showNoItemMessage();
		return skuDetails;
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		int responseCode = billingResult.getResponseCode();

		// A successful update consumes every returned purchase; any other code, or a null list,
		// goes to handleBillingResult.
		if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
			for (Purchase purchase : purchases) {
				acknowledgePurchase(purchase);
			}
		} else {
			handleBillingResult(responseCode);
		}
	}

	/**
	 * Only purchases in Play's PURCHASED state (1) are handled; pending ones are skipped.
	 * Consuming lets the same point pack be bought again.
	 */
	public void acknowledgePurchase(final Purchase purchase) {
        final Purchase p = purchase;
        if (purchase.getPurchaseState() == 1) {
            ConsumeParams.Builder acknowledgePurchaseParmas = ConsumeParams.newBuilder();
            acknowledgePurchaseParmas.setPurchaseToken(purchase.getPurchaseToken());
            ConsumeParams acknowledgePurchaseParams = acknowledgePurchaseParmas.build();
            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult purchaseResult, String purchaseString) {
                    int responseCode = purchaseResult.getResponseCode();
                    if(purchaseResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // The purchase is saved with status "1" before the server request, so if
                        // the app stops here, settlePendingPurchases finds and retries it later.
                        purchaseDatabase.saveBillingRecord(p.getSkus().get(0), p.getOrderId(), p.getPurchaseToken(), "1");
                        settlePurchase(p.getSkus().get(0), p.getOrderId(), p.getPurchaseTime(), false);
                    } else {
                        handleBillingResult(responseCode);
                    }
                }
            };
            billingClient.consumeAsync(acknowledgePurchaseParams, listener);
        }
    }

	public void fetchSalesItems() {
		ApiRequestTask task = new ApiRequestTask(this.getApplicationContext());
		task.setMethod("POST");
		task.setParams(this.newParams());
		task.setApiPath("/app/api_sales_item.php");
		task.setListener(new Callback() {
			public void onLoadStart() { }
			public void onLoadEnd() { }
			public void onResponse(String response) {
				Map<String,Object> responseMap = new JsonResponseParser().parseResponse(response);
				Boolean res = (Boolean)responseMap.get("connection_result");
				if (!res) {
					showErrorScreen();
					return;
				}

				// Storing the sale items must happen before queryProductDetails, which reads
				// pointItems.
				pointItems = ProfileUtils.getSortedIntSubMap(responseMap, "data");
				queryProductDetails();
				String userPoint = (String)responseMap.get("user_point");
				TextView pointTextView = findViewById(R.id.text_view_point);
				if(pointTextView != null) pointTextView.setText(userPoint);
			}
			public void onProgress(Integer ...v) { }
		});
		task.startRequest();
    }

	public void showPurchaseStopped() {
		TextView purchaseTextView = findViewById(R.id.text_view_purchase);
		purchaseTextView.setText(getResources().getString(R.string.buy_stop));
	}

	/**
	 * Intentionally empty; cancellation and unavailable items leave the screen unchanged.
	 */
	public void onPurchasePending() { }

	public void showNoItemMessage() {
		showAlertAndFinish(getResources().getString(R.string.buy_point), getResources().getString(R.string.buy_no_item));
	}

	public void showNotSupportedMessage() {
		showAlertAndFinish(getResources().getString(R.string.buy_point), getResources().getString(R.string.buy_no_support));
	}

	public void onBillingErrorIgnored() { }

	public void showUnavailableMessage() {
		showAlertAndFinish(getResources().getString(R.string.buy_point), getResources().getString(R.string.buy_unavailable));
	}

	/**
	 * Builds the SKU list from every server item, adding product ids to the shared list; onResume
	 * resets that list so repeated queries do not pile up duplicates.
	 */
	public void queryProductDetails() {
		for (Map.Entry<Integer, Object> entry : pointItems.entrySet()) {
			Map<String, Object> itemMap = ProfileUtils.getSubMapByIntKey(pointItems, entry.getKey());
			productIds.add((String)itemMap.get("product_id"));
		}

		// Google Play static test products
		if(testMode) {
			productIds.add("android.test.purchased");
			productIds.add("android.test.canceled");
			productIds.add("android.test.refunded");
			productIds.add("android.test.item_unavailable");
		}

		SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
		skuDetailsParams.setSkusList(productIds);
		skuDetailsParams.setType("inapp");
		billingClient.querySkuDetailsAsync(skuDetailsParams.build(), new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				int responseCode = billingResult.getResponseCode();
				String debugMessage = billingResult.getDebugMessage();
				switch(responseCode){
					case BillingClient.BillingResponseCode.OK:
						// OK with a null list shows the no-item alert; otherwise the details are
						// kept for findSkuDetails and the tiers are displayed.
						int count = productIds.size();
						if (skuDetailsList == null) {
							showNoItemMessage();
						} else {
							PointActivity.this.skuDetailsList = skuDetailsList;
							showAvailableProducts(skuDetailsList);
						}
						break;
					case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
						showNotSupportedMessage();
						break;
					case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
					case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
					case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
					case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
					case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
					case BillingClient.BillingResponseCode.ERROR:
						onBillingErrorIgnored();
						break;
					case BillingClient.BillingResponseCode.USER_CANCELED:
						onPurchasePending();
						break;
				}
			}
		});
	}

	/**
	 * Handles at most one owned purchase per call. The return after acknowledgePurchase skips
	 * settlePendingPurchases, because the consume path settles and relaunches, and the fresh
	 * instance queries again.
	 */
	void queryPurchases() {
		billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
				int responseCode = billingResult.getResponseCode();

				if (purchasesList != null && purchasesList.size() != 0) {
					for (Purchase purchase: purchasesList) {
						try {
							JSONObject jsonOrder = new JSONObject(purchase.getOriginalJson());
							String purchaseState = jsonOrder.getString("purchaseState");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						if (purchase.getPurchaseState() == 1) {
							acknowledgePurchase(purchase);
							return;
						}
					}
				}

				settlePendingPurchases();
			}
		});
	}

	/**
	 * Sends one purchase to the server with the product and order ids Blowfish-encrypted under the
	 * session "key" param, and the order time in plain text. The recursive flag marks a retry from
	 * settlePendingPurchases.
	 */
	public void settlePurchase(String productId, String orderId, long orderTime, boolean recursive) {
		ApiRequestTask task = new ApiRequestTask(this.getApplicationContext());
		task.setMethod("POST");
		Map<String, String> settlePurchaseParams = this.newParams();
		String key = this.params.get("key");
		settlePurchaseParams.put("product_id", BlowfishCipher.encrypt(key, productId));
		settlePurchaseParams.put("order_id", BlowfishCipher.encrypt(key, orderId));
		settlePurchaseParams.put("order_time", String.valueOf(orderTime));
		task.setParams(settlePurchaseParams);
		task.setApiPath("/app/api_settlement.php");
		task.setListener(new Callback() {
			public void onLoadStart() {}
			public void onLoadEnd() {}
			public void onResponse(String response) {
				Map<String,Object> responseMap = new JsonResponseParser().parseResponse(response);
				if (!testMode && !(Boolean) responseMap.get("connection_result")) {
					// A failed first attempt is marked "3" so it is retried later; a failed retry
					// is marked "2" and is not picked up again.
					if (recursive) {
						purchaseDatabase.updateStatus(orderId, "2");
					} else {
						purchaseDatabase.updateStatus(orderId, "3");
					}
					showErrorScreen();
					return;
				}

				Map data = ProfileUtils.getStringSubMap(responseMap, "data");
				purchaseDatabase.updateStatus(orderId, "2");
				String priceString = "";
				// The revenue string is the server's "price", taken only when the response data
				// also has a "point" entry.
				if(data.containsKey("point")) priceString += (String) data.get("price");

				if (!testMode) {
					// Revenue is reported to Adjust in JPY as an integer, and only outside test
					// mode.
					AdjustEvent adjustEvent = new AdjustEvent("YOUR_ADJUST_EVENT_TOKEN");
					adjustEvent.setRevenue(Integer.valueOf(priceString).intValue(), "JPY");
					Adjust.appWillOpenUrl(getIntent().getData());
					Adjust.trackEvent(adjustEvent);
				}

				relaunchAfterPurchase();
			}
			public void onProgress(Integer ...v) {}
		});
		task.startRequest();
	}

	/**
	 * Same restart as relaunchAfterPurchase but without the completion extra, so the screen
	 * reloads from scratch.
	 */
	public void relaunch() {
		Intent intent = new Intent(this, PointActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		if (billingClient != null) {
			billingClient.endConnection();
			billingClient = null;
		}
		finish();
	}

	/**
	 * The null checks matter because onCreate calls this before the point images are looked up.
	 */
	public void showPurchaseCompleted(){
		LinearLayout layoutRoot = (LinearLayout) findViewById(R.id.layout_root_include_point_comp);
		if(layoutRoot != null) layoutRoot.setVisibility(View.VISIBLE);
		if(point50Image != null) point50Image.setVisibility(View.GONE);
	}

	public void onClickHeadRefresh(View v) {
		relaunch();
	}

	public void onClickPointRoot(View v) {
		LinearLayout layoutRoot = (LinearLayout) findViewById(R.id.layout_root_include_point_comp);
		if(layoutRoot != null) layoutRoot.setVisibility(View.GONE);
	}

	/**
	 * Maps the tapped view to a product id. A tier whose id is still null passes null on, and
	 * findSkuDetails then shows the no-item alert; unknown views do nothing.
	 */
	public void onClickedPoint(View v) {
		String productId = null;
		switch (v.getId()) {
			case R.id.point_50:
				productId = productId50;
				break;
			case R.id.point_105:
				productId = productId105;
				break;
			case R.id.point_220:
				productId = productId220;
				break;
			case R.id.point_340:
				productId = productId340;
				break;
			case R.id.point_580:
				productId = productId580;
				break;
			case R.id.point_1180:
				productId = productId1180;
				break;
			case R.id.point_1800:
				productId = productId1800;
				break;
			case R.id.point_2500:
				productId = productId2500;
				break;
			case R.id.point_3800:
				productId = productId3800;
				break;
			case R.id.purchased:
				productId = "android.test.purchased";
				break;
			case R.id.canceled:
				productId = "android.test.canceled";
				break;
			case R.id.refunded:
				productId = "android.test.refunded";
				break;
			case R.id.item_unavailable:
				productId = "android.test.item_unavailable";
				break;
			default:
				return;
		}
		startPurchaseFlow(productId);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_point);
		super.loadParams();
		// With "outside" set to "1" the user is sent to ChargeActivity instead, before any billing
		// connection is opened.
		if(params.get("outside").equals("1")) {
			startActivity(new Intent(this, ChargeActivity.class));
			finish();
			return;
		}

		int buyCompleted = getIntent().getIntExtra("buy_completed", 0);
		if (buyCompleted == 1) {
			showPurchaseCompleted();
		}

		point50Image = (ImageView)findViewById(R.id.point_50);
		point105Image = (ImageView)findViewById(R.id.point_105);
		point220Image = (ImageView)findViewById(R.id.point_220);
		point340Image = (ImageView)findViewById(R.id.point_340);
		point580Image = (ImageView)findViewById(R.id.point_580);
		point1180Image = (ImageView)findViewById(R.id.point_1180);
		point1800Image = (ImageView)findViewById(R.id.point_1800);
		point2500Image = (ImageView)findViewById(R.id.point_2500);
		point3800Image = (ImageView)findViewById(R.id.point_3800);
		// All tiers start hidden and appear only once showAvailableProducts confirms them against
		// Play.
		point50Image.setVisibility(View.GONE);
		point105Image.setVisibility(View.GONE);
		point220Image.setVisibility(View.GONE);
		point340Image.setVisibility(View.GONE);
		point580Image.setVisibility(View.GONE);
		point1180Image.setVisibility(View.GONE);
		point1800Image.setVisibility(View.GONE);
		point2500Image.setVisibility(View.GONE);
		point3800Image.setVisibility(View.GONE);
		purchasedText = (TextView) findViewById(R.id.purchased);
		canceledText = (TextView) findViewById(R.id.canceled);
		refundedText = (TextView) findViewById(R.id.refunded);
		itemUnavailableText = (TextView) findViewById(R.id.item_unavailable);

		if(testMode) {
			purchasedText.setVisibility(View.VISIBLE);
			canceledText.setVisibility(View.VISIBLE);
			refundedText.setVisibility(View.VISIBLE);
			itemUnavailableText.setVisibility(View.VISIBLE);
		}

		purchaseDatabase = new BillingDatabase(this.getApplicationContext());

		BillingClient.Builder builder = BillingClient.newBuilder(this);
		// Pending purchases must be enabled before build; the listener routes purchase results to
		// onPurchasesUpdated.
		builder.enablePendingPurchases();
		builder.setListener(this);
		billingClient = builder.build();

		final BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// Starts the chain whatever the setup result; a failed setup surfaces through the
				// later query callbacks.
				queryPurchases();
			}

			@Override
			public void onBillingServiceDisconnected() {
				showPurchaseStopped();
			}
		};
		billingClient.startConnection(billingClientStateListener);
	}

	public void onPause() {
		super.onPause();
		paused = true;
	}

	public void onResume() {
		super.onResume();
		if (billingClient != null && paused) {
			// Reset because queryProductDetails appends to this list on every run of the chain.
			productIds = new ArrayList<>();
			queryPurchases();
		}
	}

	public void startPurchaseFlow(String productId) {
		// The flag is set before the SKU lookup, so repeated taps while Play's sheet opens are
		// ignored.
		if(purchaseInProgress) return;
		purchaseInProgress = true;
		SkuDetails skuDetails = findSkuDetails(productId);
		if (skuDetails != null) {
			BillingFlowParams.Builder purchaseParamsBuilder = BillingFlowParams.newBuilder();
			purchaseParamsBuilder.setSkuDetails(skuDetails);
			BillingFlowParams purchaseParams = purchaseParamsBuilder.build();
			BillingResult billingResult = billingClient.launchBillingFlow(this, purchaseParams);
			// Zero is OK; any other immediate launch failure goes to handleBillingResult, which
			// also clears the in-progress flag.
			if (billingResult.getResponseCode() != 0) {
		        handleBillingResult(billingResult.getResponseCode());
			}
		}
	}
}
