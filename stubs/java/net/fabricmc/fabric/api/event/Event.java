// Stand-in for Fabric's Event (not the real API): listeners plus an invoker that calls them all.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
	private final List<T> listeners = new CopyOnWriteArrayList<>();
	private final T invoker;
	/** combine turns the (live) listener list into one listener. */
	public Event(Function<List<T>, T> combine) { invoker = combine.apply(listeners); }
	public void register(T listener) { listeners.add(listener); }
	public T invoker() { return invoker; }
}
