/*
 * Sends one HTTP request with a body on AsyncTask's background thread and hands the status and the
 * response text to onResponse on the UI thread. doInBackground stores the status in mStatus and
 * returns the decoded body, or null on failure. onPostExecute is final and passes both values on.
 * The URL, method, content type and body are fixed at construction.
 */
package jp.co.valvilio.appmarket.common.android;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTPの非同期実行。
 *
 */
public abstract class AsyncHttpTask extends AsyncTask<Void, Void, String> {
    
    /**
     * HTTPメソッド。
     */
    public enum HttpMethod {
        /** POST。 */
        POST
    }
    
    /**
     * 送信するコンテンツタイプ(UTF-8)。
     */
    public enum ContentType {
        /** フォーム。 */
        FORM_URL_ENCODED("application/x-www-form-urlencoded; charset=UTF-8"),
        /** JSON。 */
        JSON("application/json; charset=UTF-8");
        
        /** Content-Typeヘッダの値。 */
        private final String mValue;
        
        private ContentType(final String value) {
            this.mValue = value;
        }
    }
    
    private final String mUrl;
    private final HttpMethod mMethod;
    private final ContentType mContentType;
    private final byte[] mBody;
    
    /** 応答ステータス。接続できなければ-1のまま。 */
    private int mStatus = -1;
    
    /**
     * コンストラクタ。
     * 
     * @param url URL。
     * @param method HTTPメソッド。
     * @param contentType コンテンツタイプ。
     * @param body 送信する本文。
     */
    protected AsyncHttpTask(final String url, final HttpMethod method, final ContentType contentType, final byte[] body) {
        this.mUrl = url;
        this.mMethod = method;
        this.mContentType = contentType;
        this.mBody = body;
    }
    
    @Override
    protected String doInBackground(final Void... params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setRequestMethod(mMethod.name());
            conn.setRequestProperty("Content-Type", mContentType.mValue);
            // setDoOutput makes the connection send a body; all of mBody is written and the stream
            // closed before the status is asked for, since getResponseCode completes the request.
            conn.setDoOutput(true);
            final OutputStream os = conn.getOutputStream();
            os.write(mBody);
            os.close();
            mStatus = conn.getResponseCode();
            // An error status has no readable body here, so it comes with a null body.
            final InputStream is = conn.getInputStream();
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final byte[] buff = new byte[8192];
            int len;
            // Copies chunks until read signals the end; the bytes are decoded as UTF-8 only once
            // all have arrived, so a multi-byte character split across two reads stays whole.
            while (0 < (len = is.read(buff))) {
                bos.write(buff, 0, len);
            }
            is.close();
            return bos.toString("UTF-8");
        } catch (final IOException e) {
            LogUtil.w(this, e);
            return null;
        } finally {
            if (null != conn) {
                // Runs in finally, so the connection is released on success and on failure alike.
                conn.disconnect();
            }
        }
    }
    
    @Override
    protected final void onPostExecute(final String result) {
        onResponse(mStatus, result);
    }
    
    /**
     * 応答の受信。UIスレッドで呼ばれる。
     * 
     * @param status HTTPステータス、接続に失敗したら-1。
     * @param body 応答の本文、無ければnull。
     */
    protected abstract void onResponse(final int status, final String body);
}
