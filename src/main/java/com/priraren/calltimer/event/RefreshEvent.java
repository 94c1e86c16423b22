package com.priraren.calltimer.event;

/**
 * Posted on the default EventBus to have MainActivity reload the call log.
 */
public class RefreshEvent {
}
