package co.velrezo.mobile.services;

/**
 * Order of queued messages: the pending queue sends the lower ordinal first, so High comes first.
 */
public enum MessagePriority {
    High,
    Low
}
