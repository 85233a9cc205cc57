/*
 * Starts a card payment app with an implicit ACTION_PAYMENT intent built from a page's JSON.
 * handleResult turns that app's reply into exactly one PaymentCallback call. The caller must pass
 * the onActivityResult data for KIS_REQUEST_CODE to handleResult.
 */
package core.app.base.common.util;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * 카드 결제 앱 연동. 페이지가 준 JSON의 값을 Intent에 담아 결제 앱을 띄우고, 그 결과를 읽어 넘긴다.
 */
public class KisPayment {

    public static final int KIS_REQUEST_CODE = 102;

    public static final String ACTION_PAYMENT = "core.app.base.common.action.CARD_PAYMENT";
    public static final String EXTRA_RESULT_TYPE = "resultType";
    public static final String EXTRA_APPROVAL = "approvalInfo";
    public static final String EXTRA_ORDER_DATA = "orderData";
    public static final String EXTRA_ERROR = "errorMessage";
    public static final String RESULT_SUCCESS = "success";

    public interface PaymentCallback {
        void onResult(String approval, String message);
    }

    public static void requestPayment(Activity activity, String jsonData) {
        Intent intent = new Intent(ACTION_PAYMENT);
        try {
            JSONObject data = new JSONObject(jsonData);
            // Every top-level field becomes a string extra under its own name; for example,
            // {"amount":"1000"} gives an extra amount with the value 1000.
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                intent.putExtra(key, data.getString(key));
            }
        } catch (JSONException e) {
            Log.e("kis", "payment data : " + jsonData, e);
            return;
        }
        // If no app handles the action, startActivityForResult throws ActivityNotFoundException.
        activity.startActivityForResult(intent, KIS_REQUEST_CODE);
    }

    /**
     * 승인이면 승인 정보와 주문 정보를, 아니면 null과 오류 내용을 넘긴다.
     */
    public static void handleResult(Intent data, PaymentCallback callback) {
        // Case does not matter, and a missing resultType counts as a failure; data must not be
        // null.
        if (RESULT_SUCCESS.equalsIgnoreCase(data.getStringExtra(EXTRA_RESULT_TYPE))) {
            callback.onResult(data.getStringExtra(EXTRA_APPROVAL), data.getStringExtra(EXTRA_ORDER_DATA));
        } else {
            callback.onResult(null, data.getStringExtra(EXTRA_ERROR));
        }
    }
}
