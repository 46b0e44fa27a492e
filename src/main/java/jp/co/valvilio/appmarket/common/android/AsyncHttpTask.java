package jp.co.valvilio.appmarket.common.android;

// SKELETON: to be written (issue 2).
public abstract class AsyncHttpTask {

    public enum HttpMethod {
        POST
    }

    public enum ContentType {
        FORM_URL_ENCODED, JSON
    }

    protected AsyncHttpTask(String url, HttpMethod method, ContentType contentType, byte[] body) {
        throw new UnsupportedOperationException();
    }
}
