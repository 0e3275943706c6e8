/*
 * Single-method callback handed each EventMessage; each implementation decides which messages to
 * act on.
 */
package com.el.core.event;

public interface EventConsumer {

    void consume(EventMessage message);

}
