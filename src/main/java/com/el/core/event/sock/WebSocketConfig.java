/*
 * Sets up websocket event delivery when the event.wsEntry property is present and not false. One
 * session manager bean is registered as the SockJS handler at the configured entry path with the
 * allowed origins. A consumer bean pushes SOCK events to the sessions that manager tracks.
 */
package com.el.core.event.sock;

import com.el.core.event.EventProperties;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

@Slf4j
@ConditionalOnProperty("event.wsEntry")
@Configuration
@EnableWebSocket
@EnableConfigurationProperties(EventProperties.class)
public class WebSocketConfig implements WebSocketConfigurer {

    @Autowired private EventProperties eventProperties;

    @Bean
    public WebSocketSessionManager webSocketSessionManager() {
        log.info("[CORE-SOCK] webSocketSessionManager: initial capacity is {} sessions",
                eventProperties.getWsUsers());
        // wsUsers only sets the initial capacity of the manager's two maps; it does not cap the
        // number of connections.
        return new WebSocketSessionManager(eventProperties.getWsUsers());
    }

    @Override
    public final void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        // This call goes through the Spring configuration proxy, so the registered handler is the
        // same singleton manager that webSocketEventConsumer receives. The consumer can only find
        // sessions if both share that instance.
        registry
                .addHandler(this.webSocketSessionManager(), eventProperties.getWsEntry())
                .setAllowedOrigins(eventProperties.getWsAllow()).withSockJS();
        log.info("[CORE-SOCK] websocket handler registered: {}", eventProperties.getWsEntry());
    }

    @Bean
    public WebSocketEventConsumer webSocketEventConsumer(
            WebSocketSessionManager webSocketSessionManager) {
        log.info("[CORE-SOCK] webSocketEventConsumer");
        return new WebSocketEventConsumer(webSocketSessionManager);
    }

}
