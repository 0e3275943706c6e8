/*
 * Acts as the websocket handler that Spring calls on connect, close, transport error and incoming
 * message, and keeps track of open sessions. Each session is stored by id; if it has a principal,
 * its id is also listed under the principal's name, so an event can reach every session of one
 * user. Connecting adds to both maps and closing removes from both. On bean shutdown, open
 * sessions are closed and both maps are cleared.
 */
package com.el.core.event.sock;

import com.el.core.event.EventUser;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketMessage;
import org.springframework.web.socket.WebSocketSession;

public class WebSocketSessionManager implements WebSocketHandler, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(WebSocketSessionManager.class);

    private final Map<String, WebSocketSession> sessions; // <session id, session>
    private final Map<String, List<String>> userSessionIds; // <user id, session ids>

    WebSocketSessionManager(int initialCapacity) {
        this.sessions = new ConcurrentHashMap<>(initialCapacity);
        this.userSessionIds = new ConcurrentHashMap<>(initialCapacity);
    }

    public Collection<WebSocketSession> sessions() {
        // Returns a live view of the map's values, so sessions that connect or close during
        // iteration may or may not be seen.
        return this.sessions.values();
    }

    /**
     * Users are matched by String.valueOf(getId()) against principal names. For example, a user
     * with id 42 finds the sessions whose principal name is "42", and a user with no sessions adds
     * nothing.
     */
    public Collection<WebSocketSession> sessionsOf(Collection<EventUser> users) {
        return users.stream()
                .flatMap(u ->
                        this.userSessionIds
                                .getOrDefault(String.valueOf(u.getId()), Collections.emptyList())
                                .stream()
                )
                .map(this.sessions::get)
                .collect(Collectors.toList());
    }

    private void sessionEstablished(WebSocketSession wss, String uid) {
        String sid = wss.getId();
        this.sessions.put(sid, wss);
        // A session without a principal can only be reached by broadcast.
        if (uid == null) return;
        // computeIfAbsent creates each user's list atomically, and the synchronized list keeps
        // concurrent connects of one user from losing an id.
        List<String> sids = this.userSessionIds.computeIfAbsent(
                uid,
                userId -> Collections.synchronizedList(new ArrayList<>()));
        sids.add(sid);
    }

    private void sessionClosed(WebSocketSession wss, String uid) {
        String sid = wss.getId();
        if (uid != null) {
            // Only this session id is removed; the user's list stays in the map even when it
            // becomes empty.
            this.userSessionIds.get(uid).remove(sid);
        }
        this.sessions.remove(sid);
    }

    @Override
    public void destroy() throws Exception {
        for (WebSocketSession session : this.sessions.values()) {
            if (session.isOpen()) {
                session.close();
            }
        }
        this.sessions.clear();
        this.userSessionIds.clear();
    }

    String uidOf(WebSocketSession session) {
        // A session without a principal gives null, which the callers treat as an anonymous user.
        return Optional.ofNullable(session.getPrincipal()).map(Principal::getName).orElse(null);
    }

    @Override
    public void afterConnectionEstablished(WebSocketSession session) throws Exception {
        String uid = uidOf(session);
        if (log.isTraceEnabled()) {
            log.trace("[CORE-SOCK] connection established - s-{}:u-{}@{}",
                    session.getId(), uid, session.getLocalAddress());
        }
        sessionEstablished(session, uid);
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus closeStatus) throws Exception {
        String uid = uidOf(session);
        if (log.isTraceEnabled()) {
            log.trace("[CORE-SOCK] connection closed for {} - s-{}:u-{}@{}",
                    closeStatus, session.getId(), uid, session.getLocalAddress());
        }
        sessionClosed(session, uid);
    }

    @Override
    public void handleTransportError(WebSocketSession session, Throwable exception) throws Exception {
        String uid = uidOf(session);
        if (log.isTraceEnabled()) {
            log.trace("[CORE-SOCK] transport failed for {} - s-{}:u-{}@{}",
                    exception.getMessage(), session.getId(), uid, session.getLocalAddress());
        }
        // Removal from the maps is left to afterConnectionClosed.
        if (session.isOpen()) {
            session.close();
        }
    }

    @Override
    public void handleMessage(WebSocketSession session, WebSocketMessage<?> message) throws Exception {
        // Incoming text is only logged, and other message types are ignored.
        if (message instanceof TextMessage) {
            String json = ((TextMessage) message).getPayload();
            log.trace("[CORE-SOCK] message arrived: {}", json);
        }
    }

    @Override
    public boolean supportsPartialMessages() {
        // With partial messages allowed, a large text may arrive as several TextMessage fragments,
        // and each fragment is logged separately.
        return true;
    }

}
