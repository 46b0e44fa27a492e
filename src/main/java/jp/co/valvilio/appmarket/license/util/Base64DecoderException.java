/*
 * Checked exception that LicenseChecker's constructor throws when the public key is not valid
 * Base64.
 */
package jp.co.valvilio.appmarket.license.util;

/**
 * Base64文字列の復号例外。
 */
public class Base64DecoderException extends Exception {

    private static final long serialVersionUID = 1L;

    public Base64DecoderException(String message) {
        super(message);
    }
}
