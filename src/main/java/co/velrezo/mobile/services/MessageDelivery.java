package co.velrezo.mobile.services;

/**
 * What happens to a message that could not be sent: MustResend is queued until it goes out,
 * TryResend is queued until its expiry, NotResend is dropped.
 */
public enum MessageDelivery {
    MustResend,
    TryResend,
    NotResend
}
