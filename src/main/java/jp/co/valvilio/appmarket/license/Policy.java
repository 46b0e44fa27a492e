package jp.co.valvilio.appmarket.license;

/**
 * Provides an interface to define a policy for handling access to an application. A Policy object determines,
 * based on the last response received from the server, whether the user should be allowed access.
 */
public interface Policy {

    /**
     * These three codes are the values an implementation can receive as the response argument of
     * processServerResponse.
     */
    public static final int LICENSED = 0x0100;

    public static final int RETRY = 0x0123;

    public static final int NOT_LICENSED = 0x0231;

    /**
     * Provide results when contacting the license server.
     *
     * @param response
     *            the result from the server.
     * @param rawData
     *            the raw server response data.
     */
    public void processServerResponse(int response, ResponseData rawData);

    /**
     * Check if the user should be allowed access to the application.
     */
    public boolean allowAccess();
}
