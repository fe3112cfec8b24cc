// Stand-in for the Bukkit API's org.bukkit.event.Event, for the 9000MCAuth tests and console.
package org.bukkit.event;

/** Something that happened, handed to listeners. Handlers are found by the event's exact class. */
public abstract class Event {
    private final boolean async;

    protected Event() {
        this(false);
    }

    protected Event(boolean isAsync) {
        this.async = isAsync;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public final boolean isAsynchronous() {
        return async;
    }
}
