package jp.co.valvilio.appmarket.license;

// SKELETON: to be written (issue 3).
public class StrictPolicy implements Policy {

    @Override
    public void processServerResponse(int response, ResponseData rawData) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean allowAccess() {
        throw new UnsupportedOperationException();
    }
}
