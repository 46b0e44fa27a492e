/*
 * Splits the signed string once, at the first ':', into fields and extras, then keeps only the
 * first three '|'-separated fields; the later fields, such as versionCode and userId, are not
 * stored.
 */
package jp.co.valvilio.appmarket.license;

/**
 * The service's signed data, "responseCode|nonce|packageName|versionCode|userId|timestamp",
 * optionally followed by ":extras" such as "VT=..&GT=..&GR=..".
 */
public class ResponseData {

    public int responseCode;

    public long nonce;

    public String packageName;

    /** The extras after the ":", or "". */
    public String extras = "";

    /**
     * @throws RuntimeException when a field read is missing or no number.
     */
    public static ResponseData parse(String responseData) {
        ResponseData data = new ResponseData();
        // The limit of 2 leaves any further ':' inside the extras.
        String[] parts = responseData.split(":", 2);
        String[] fields = parts[0].split("\\|");
        data.responseCode = Integer.parseInt(fields[0]);
        data.nonce = Long.parseLong(fields[1]);
        data.packageName = fields[2];
        if (parts.length > 1) {
            data.extras = parts[1];
        }
        return data;
    }
}
