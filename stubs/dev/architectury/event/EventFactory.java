// Stand-in for Architectury's EventFactory: builds events whose invoker calls every listener in order;
// for EventResult-returning listeners it stops at the first one that interrupts.
package dev.architectury.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventFactory {
    private EventFactory() {}

    @SafeVarargs
    public static <T> Event<T> createLoop(T... typeGetter) {
        return createLoop(componentType(typeGetter));
    }

    public static <T> Event<T> createLoop(Class<T> type) {
        return new Listeners<>(type, false);
    }

    @SafeVarargs
    public static <T> Event<T> createEventResult(T... typeGetter) {
        return createEventResult(componentType(typeGetter));
    }

    public static <T> Event<T> createEventResult(Class<T> type) {
        return new Listeners<>(type, true);
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> componentType(T[] typeGetter) {
        if (typeGetter.length != 0) throw new IllegalStateException("Array must be empty!");
        return (Class<T>) typeGetter.getClass().getComponentType();
    }

    private static final class Listeners<T> implements Event<T> {
        private final List<T> listeners = new CopyOnWriteArrayList<>();
        private final T invoker;

        @SuppressWarnings("unchecked")
        Listeners(Class<T> type, boolean stopOnInterrupt) {
            this.invoker = (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                return call(method, args, stopOnInterrupt);
            });
        }

        private Object call(Method method, Object[] args, boolean stopOnInterrupt) throws Throwable {
            for (T listener : listeners) {
                Object result;
                try {
                    result = method.invoke(listener, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                if (stopOnInterrupt && result instanceof EventResult r && r.interruptsFurtherEvaluation()) return r;
            }
            return method.getReturnType() == EventResult.class ? EventResult.pass() : null;
        }

        @Override
        public T invoker() { return invoker; }

        @Override
        public void register(T listener) { listeners.add(listener); }

    }
}
