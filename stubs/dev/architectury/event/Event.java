// Stand-in for Architectury's Event: a list of listeners of one functional type, called through invoker().
package dev.architectury.event;

public interface Event<T> {
    T invoker();

    void register(T listener);

}
