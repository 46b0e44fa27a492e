package jp.co.valvilio.appmarket.license;

// SKELETON: to be written (issue 3).
public class ResponseData {
}
