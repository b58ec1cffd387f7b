/*
 * Builds, signs and sends a payment request through the SDK's IWXAPI from a JSON object of props.
 * startPayReq checks the pay type and the installed app's support level, then fills a PayReq with
 * a random nonce and a seconds timestamp. It signs six fields by joining them as key=value in a
 * fixed order, appending the key and taking the uppercase MD5 hex. It returns true only when the
 * request was sent.
 */
package com.lanrenor.audio;

import com.gardatro.easyaudio.MyApplication;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import org.json.JSONObject;

public class PayUtils {


    static String LOG_TAG = "PayUtils";

    /**
     * Lowercase hex, two digits per byte; masking with 0xFF keeps negative bytes positive, e.g. -1
     * gives ff and 10 gives a, padded to 0a.
     */
    static String toHex(byte[] buffer) {
        StringBuilder sb = new StringBuilder();
        String s;

        for (byte b : buffer) {
            s = Integer.toHexString(b & 0xFF);
            if (s.length() == 1) {
                sb.append("0");
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * For appid=A and noncestr=N with key K the hashed text is appid=A&noncestr=N&key=K; an MD5
     * failure yields an empty sign.
     */
    static String genAppSign(List<String> signParams, Map<String, String> params, String wx_api_key) {
        String appSign = buildSignString(signParams, params);

        appSign += "&key=" + wx_api_key;
        appSign = PayUtils.md5(appSign).toUpperCase();
        LogUtils.logDebug(LOG_TAG, "genAppSign = " + appSign);
        return appSign;

    }

    static String genNonceStr() {
        // 16 random bytes give a 32-character hex nonce.
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        String str = PayUtils.toHex(nonce);
        LogUtils.logDebug(LOG_TAG, "genNonceStr = " + str);
        return str;
    }

    static String buildSignString(List<String> signParams, Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        // Order follows signParams, not the map; a name missing from the map is written as null.
        for (int i = 0; i < signParams.size(); i++) {
            sb.append(signParams.get(i)).append('=').append(params.get(signParams.get(i)));
            if (i != signParams.size() - 1) {
                sb.append('&');
            }
        }
        return sb.toString();
    }

    static String md5(String str) {
        String sign = "";
        try {
            // Bytes use the platform default charset; any failure leaves the empty string.
            byte[] buffer = str.getBytes();
            MessageDigest alg = MessageDigest.getInstance("MD5");
            byte[] md5 = alg.digest(buffer);
            sign = PayUtils.toHex(md5);
        } catch (Exception e) {
        }
        return sign;
    }

    /**
     * A request is sent only when the props' pay type parses to this value.
     */
    static int expectedPayType;
    static int defaultPayType = 1;
    static String payTypeKey = "key_pay_type";

    static String productIdKey = "key_pay_product_id";



    public static boolean startPayReq(JSONObject initialProps) {
        // only the field names are logged, the props carry the signing key
        LogUtils.logDebug(LOG_TAG, "startPayReq = " + initialProps.names());
        boolean result = false;
        try {
            // A missing field throws JSONException and a non-numeric pay type throws
            // NumberFormatException; both are caught below and yield false.
            String payType = initialProps.getString(payTypeKey);
            if (payType != null && !payType.isEmpty()) {
                if (Integer.parseInt(payType) == expectedPayType) {

                    IWXAPI wxApi = MyApplication.getWxApi(MyApplication.getAppContext());
                    if (wxApi != null) {

                        // 检查是否支持支付功能
                        boolean canStart = wxApi.getWXAppSupportAPI() >= 570425345;
                        // Below the threshold the method returns false without sending.
                        if (canStart) {

                            String wx_api_key = initialProps.getString("key");
                            PayReq payReq = new PayReq();
                            payReq.appId = "WECHAT_APP_ID_PLACEHOLDER";
                            payReq.partnerId = initialProps.getString("mch");
                            payReq.prepayId = initialProps.getString("prepayid");
                            payReq.packageValue = "Sign=WXPay";
                            payReq.nonceStr = genNonceStr();
                            // Seconds since the epoch, truncated: 12345 ms gives 12.
                            payReq.timeStamp = String.valueOf(System.currentTimeMillis() / 1000L);
                            // genAppSign
                            List<String> signParams = new ArrayList<>();
                            // Sign field names are lowercase and in ascending order, unlike the
                            // camelCase PayReq fields they mirror.
                            signParams.add("appid");
                            signParams.add("noncestr");
                            signParams.add("package");
                            signParams.add("partnerid");
                            signParams.add("prepayid");
                            signParams.add("timestamp");
                            Map<String,String> params = new HashMap<>();
                            params.put("appid", payReq.appId);
                            params.put("noncestr", payReq.nonceStr);
                            params.put("package", payReq.packageValue);
                            params.put("partnerid", payReq.partnerId);
                            params.put("prepayid", payReq.prepayId);
                            params.put("timestamp", payReq.timeStamp);

                            payReq.sign = genAppSign(signParams, params, wx_api_key);
                            // An empty sign means MD5 failed, so nothing is sent and false is
                            // returned.
                            if (payReq.sign != null && !payReq.sign.isEmpty()) {
                                wxApi.sendReq(payReq);
                                result = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

        }

        return result;
    }
}
