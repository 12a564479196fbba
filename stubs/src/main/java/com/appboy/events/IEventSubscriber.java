package com.appboy.events;

/**
 * Stand-in for Appboy's event subscriber.
 * @param <T> the event's type
 */
public interface IEventSubscriber<T> {
	void trigger(T pEvent);
}
