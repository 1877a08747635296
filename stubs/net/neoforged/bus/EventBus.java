// Stand-in for NeoForge's net.neoforged.bus.EventBus: listeners by event class, called in order on post.
package net.neoforged.bus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

public class EventBus implements IEventBus {

    private record Listener<T extends Event>(Class<T> eventType, Consumer<T> consumer) {
    }

    private final List<Listener<?>> listeners = new ArrayList<>();

    @Override
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> consumer) {
        listeners.add(new Listener<>(eventType, consumer));
    }

    @Override
    public <T extends Event> T post(T event) {
        // Listeners run in the order they were added, with no priorities and no skipping after a
        // cancellation, unlike NeoForge's bus.
        for (Listener<?> listener : List.copyOf(listeners)) {
            call(listener, event);
        }
        return event;
    }

    private static <T extends Event> void call(Listener<T> listener, Event event) {
        if (listener.eventType().isInstance(event)) {
            listener.consumer().accept(listener.eventType().cast(event));
        }
    }
}
