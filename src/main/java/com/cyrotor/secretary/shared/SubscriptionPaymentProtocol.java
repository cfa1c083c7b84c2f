/*
 * Holds the fixed values clients share for the subscription card payment: the order query address,
 * the code format, the batch size and the pickup password length limits.
 */
package com.cyrotor.secretary.shared;

/**
 * Stable value contract for the merchant-hosted subscription card payment.
 */
public final class SubscriptionPaymentProtocol {

    public static final String MERCHANT_HOST = "merchant.example";
    public static final String QUERY_URL = "https://" + MERCHANT_HOST + "/orderquery";
    public static final String CODE_PREFIX = "ALLSEC-";
    public static final String CODE_PATTERN = CODE_PREFIX + "[0-9A-F]{32}";
    public static final int DEFAULT_BATCH_QUANTITY = 100;
    public static final int PICKUP_PASSWORD_MIN_LENGTH = 4;
    /**
     * The qualified name allows this forward reference, and since the field is a compile-time
     * constant it reads 8, not 0.
     */
    public static final int PICKUP_PASSWORD_MAX_LENGTH = SubscriptionPaymentProtocol.PICKUP_PASSWORD_LENGTH;
    public static final int PICKUP_PASSWORD_LENGTH = 8;

    private SubscriptionPaymentProtocol() {
    }
}
