/*
 * Checks WebSocketSessionManager's bookkeeping with Mockito sessions instead of real connections.
 * Before each test, three open sessions are registered, two for alice and one for bob. JUnit
 * builds a fresh test instance, and so a fresh manager, for each test method. The cases cover
 * lookup by user, removal on close, broadcast to a session without a principal, closing on
 * transport errors, and shutdown.
 */
package com.el.core.event.sock;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.el.core.event.EventMessage;
import com.el.core.event.EventUser;
import com.el.core.event.EventWay;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketSession;

class WebSocketSessionManagerTest {

    private final WebSocketSessionManager manager = new WebSocketSessionManager(4);
    private final WebSocketSession alice1 = session("s1", "alice");
    private final WebSocketSession alice2 = session("s2", "alice");
    private final WebSocketSession bob = session("s3", "bob");

    private static WebSocketSession session(String id, String user) {
        WebSocketSession session = mock(WebSocketSession.class);
        when(session.getId()).thenReturn(id);
        // Principal has one abstract method, so the lambda supplies getName(); the lookups below
        // expect sessions to be grouped by this name.
        when(session.getPrincipal()).thenReturn(() -> user);
        when(session.isOpen()).thenReturn(true);
        return session;
    }

    private static List<EventUser> users(String... ids) {
        // Each lambda implements EventUser with its id, so EventUser must have a single abstract
        // method.
        return List.of(ids).stream().<EventUser>map(id -> () -> id).toList();
    }

    @BeforeEach
    void connect() throws Exception {
        manager.afterConnectionEstablished(alice1);
        manager.afterConnectionEstablished(alice2);
        manager.afterConnectionEstablished(bob);
    }

    @Test
    void findsSessionsByUser() {
        assertThat(manager.sessionsOf(users("alice"))).containsExactlyInAnyOrder(alice1, alice2);
        // An unknown user yields an empty result, not an error.
        assertThat(manager.sessionsOf(users("carol"))).isEmpty();
        assertThat(manager.sessions()).containsExactlyInAnyOrder(alice1, alice2, bob);
    }

    @Test
    void forgetsClosedSession() throws Exception {
        manager.afterConnectionClosed(alice1, CloseStatus.NORMAL);

        // Closing one of alice's two sessions keeps the other one reachable.
        assertThat(manager.sessionsOf(users("alice", "bob"))).containsExactlyInAnyOrder(alice2, bob);
        assertThat(manager.sessions()).containsExactlyInAnyOrder(alice2, bob);
    }

    @Test
    void broadcastsToAnonymousSessionAndForgetsItWhenClosed() throws Exception {
        WebSocketSession anonymous = session("s4", null);
        when(anonymous.getPrincipal()).thenReturn(null);
        manager.afterConnectionEstablished(anonymous);
        EventMessage event = new EventMessage();
        event.setWay(EventWay.SOCK);
        // With no recipients, the consumer sends to every open session, which is why bob and the
        // anonymous session both receive the event.
        event.setRecipients(List.of());

        new WebSocketEventConsumer(manager).consume(event);
        manager.afterConnectionClosed(anonymous, CloseStatus.NORMAL);

        verify(anonymous).sendMessage(any());
        verify(bob).sendMessage(any());
        // Once closed, the anonymous session is gone from the full list too.
        assertThat(manager.sessions()).containsExactlyInAnyOrder(alice1, alice2, bob);
    }

    @Test
    void closesSessionOnTransportError() throws Exception {
        manager.handleTransportError(bob, new IOException("broken pipe"));

        verify(bob).close();
        // Only the failing session is closed.
        verify(alice1, never()).close();
    }

    @Test
    void destroyClosesOpenSessionsAndForgetsAll() throws Exception {
        // bob already reports closed, so destroy must skip closing it while still dropping it from
        // both views.
        when(bob.isOpen()).thenReturn(false);

        manager.destroy();

        verify(alice1).close();
        verify(alice2).close();
        verify(bob, never()).close();
        assertThat(manager.sessions()).isEmpty();
        assertThat(manager.sessionsOf(users("alice"))).isEmpty();
    }

}
