/*
 * Builds a POST request body and hands it to AsyncHttpTask with a matching content type: either
 * form fields or JSON text, both as UTF-8 bytes.
 */
package jp.co.valvilio.appmarket.common.android;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * HTTPのPOST実行。
 *
 */
public abstract class AsyncHttpPostTask extends AsyncHttpTask {
    
    /**
     * コンストラクタ。
     * 
     * @param url URL。
     * @param parameterMap POSTパラメータ。
     * @throws UnsupportedEncodingException 文字コード例外。
     */
    public AsyncHttpPostTask(final String url, final Map<String, String> parameterMap) throws UnsupportedEncodingException {
        super(url, HttpMethod.POST, ContentType.FORM_URL_ENCODED, extractMap(parameterMap));
    }
    
    /**
     * コンストラクタ。
     * 
     * @param url URL。
     * @param jsonObj POSTするJSON。
     * @throws UnsupportedEncodingException 文字コード例外。
     */
    public AsyncHttpPostTask(final String url, final JSONObject jsonObj) throws UnsupportedEncodingException {
        // The JSON object is serialized with toString and the text is encoded as UTF-8.
        super(url, HttpMethod.POST, ContentType.JSON, jsonObj.toString().getBytes("UTF-8"));
    }
    
    /**
     * パラメータを展開。
     * 
     * @param src 展開対象のパラメータ。
     * @return 展開済みパラメータ。
     * @throws UnsupportedEncodingException 文字コード例外。
     */
    private static byte[] extractMap(final Map<String, String> src) throws UnsupportedEncodingException {
        // Values are URL-encoded but keys are appended as they are, in the map's iteration order.
        // For example, {"q":"a b"} gives "q=a+b", and an empty map gives an empty body.
        final StringBuilder sbBody = new StringBuilder();
        final Set<String> keys = src.keySet();
        for (final String key : keys) {
            // Puts the separator before every pair except the first.
            if (0 < sbBody.length()) {
                sbBody.append("&");
            }
            sbBody.append(key).append("=").append(URLEncoder.encode(src.get(key), "UTF-8"));
        }
        return sbBody.toString().getBytes("UTF-8");
    }
}
