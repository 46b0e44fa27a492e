package jp.co.valvilio.appmarket.license;

import android.content.Context;

// SKELETON: to be written (issue 3).
public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void processServerResponse(int response, ResponseData rawData) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean allowAccess() {
        throw new UnsupportedOperationException();
    }
}
