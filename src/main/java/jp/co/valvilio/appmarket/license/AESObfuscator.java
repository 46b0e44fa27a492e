package jp.co.valvilio.appmarket.license;

// SKELETON: to be written (issue 3).
public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        throw new UnsupportedOperationException();
    }
}
