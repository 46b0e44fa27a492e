package jp.co.valvilio.appmarket.license;

/**
 * Receives the outcome of LicenseChecker.checkAccess. Exactly one method is called for each
 * check.
 */
public interface LicenseCheckerCallback {

    /**
     * The policy allows access.
     *
     * @param reason the Policy response code behind the decision.
     */
    public void allow(int reason);

    /**
     * The policy does not allow access.
     *
     * @param reason the Policy response code behind the decision.
     */
    public void dontAllow(int reason);

    /**
     * The application's own request was in error, so no decision was made.
     *
     * @param errorCode the code the licensing service answered with.
     */
    public void applicationError(int errorCode);
}
