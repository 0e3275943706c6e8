/*
 * Pushes SOCK events to websocket clients as JSON text. An empty recipient collection broadcasts
 * to every tracked session; otherwise only the sessions of the listed users are looked up through
 * the session manager. Closed sessions are skipped, and a send failure is logged for that session,
 * so the loop goes on to the rest.
 */
package com.el.core.event.sock;

import com.el.core.event.EventConsumer;
import com.el.core.event.EventMessage;
import com.el.core.event.EventUser;
import com.el.core.event.EventWay;
import com.el.core.util.JsonUtil;

import java.io.IOException;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

public class WebSocketEventConsumer implements EventConsumer {

    private static final Logger log = LoggerFactory.getLogger(WebSocketEventConsumer.class);

    private final WebSocketSessionManager sessionManager;

    /**
     * Package-private, so instances come from WebSocketConfig with the shared session manager.
     */
    WebSocketEventConsumer(WebSocketSessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public void consume(EventMessage event) {
        if (event.getWay() != EventWay.SOCK) return;
        Collection<EventUser> recipients = event.getRecipients();
        if (recipients.isEmpty()) {
            log.trace("[CORE-SOCK] event will be broadcasted.");
            send(event, this.sessionManager.sessions());
        } else {
            log.trace("[CORE-SOCK] event will be sent to {}.", recipients);
            send(event, this.sessionManager.sessionsOf(recipients));
        }
    }

    private void send(EventMessage event, Collection<WebSocketSession> sessions) {
        for (WebSocketSession session : sessions) {
            // A session can still be tracked after it disconnects, so it is checked before each
            // send.
            if (!session.isOpen())
                // 会话已断开
                continue;
            try {
                log.trace("[CORE-SOCK] sending event to wss-{} of usr-{} at {} ...",
                        session.getId(),
                        this.sessionManager.uidOf(session),
                        session.getRemoteAddress());
                // The whole event, payload included, is serialized again for each session.
                session.sendMessage(new TextMessage(JsonUtil.toJsonOrEmpty(event)));
                log.trace("[CORE-SOCK] event sent");
            } catch (IOException e) {
                log.error("[CORE-SOCK] event sent failed: {}", e.getMessage());
            }
        }
    }
}
