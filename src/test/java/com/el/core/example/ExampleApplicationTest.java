/*
 * Runs the example app end to end on a random port, with GreenMail as its SMTP server. The first
 * case connects real WebSocket clients as alice and bob and posts events over HTTP as alice. It
 * reads socket frames from per-client queues, then checks the mail. The second case starts
 * WebSocketConfig alone to confirm no session manager appears when no entry is configured.
 */
package com.el.core.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.el.core.event.sock.WebSocketConfig;
import com.el.core.event.sock.WebSocketSessionManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ExampleApplicationTest {

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

    @LocalServerPort int port;
    @Autowired TestRestTemplate rest;
    /**
     * Used only to wait until the server has registered both sessions.
     */
    @Autowired WebSocketSessionManager sessionManager;

    private BlockingQueue<String> connect(String user) throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
        // Each demo user's password equals its name.
        headers.setBasicAuth(user, user);
        new StandardWebSocketClient().execute(new TextWebSocketHandler() {
            @Override
            protected void handleTextMessage(WebSocketSession session, TextMessage message) {
                // Frames are queued so the test can wait for them with a timeout instead of racing
                // the socket thread.
                received.add(message.getPayload());
            }
        }, headers, URI.create("ws://localhost:" + port + "/ws/websocket")).get(5, TimeUnit.SECONDS);
        return received;
    }

    private void post(String query) {
        // No body: all parameters go in the query string, with to repeated for several recipients.
        assertThat(rest.withBasicAuth("alice", "alice").postForEntity("/events?" + query, null, Void.class)
                .getStatusCode().is2xxSuccessful()).isTrue();
    }

    private static JsonNode next(BlockingQueue<String> received) throws Exception {
        // Waits up to five seconds for the next frame.
        return new ObjectMapper().readTree(received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void deliversEventsBySocketAndMail() throws Exception {
        BlockingQueue<String> alice = connect("alice");
        BlockingQueue<String> bob = connect("bob");
        // The server may register a session just after the client's handshake completes.
        for (int i = 0; i < 50 && sessionManager.sessions().size() < 2; i++) {
            // Up to 50 polls of 100 ms, about five seconds, before posting anyway.
            Thread.sleep(100);
        }

        // The directed event goes first, so bob must see Only before All, while alice gets only
        // All.
        post("way=SOCK&to=bob&subject=Only&content=for+bob");
        post("way=SOCK&subject=All&content=for+everyone");

        JsonNode toBob = next(bob);
        assertThat(toBob.at("/sender/id").asText()).isEqualTo("alice");
        assertThat(toBob.at("/payload/subject").asText()).isEqualTo("Only");
        assertThat(toBob.at("/payload/content").asText()).isEqualTo("for bob");
        assertThat(next(bob).at("/payload/subject").asText()).isEqualTo("All");
        assertThat(next(alice).at("/payload/subject").asText()).isEqualTo("All");

        // One message goes to two addresses, and GreenMail counts a copy per address, hence two.
        post("way=MAIL&to=alice&to=bob&subject=Mailed&content=text");
        assertThat(greenMail.getReceivedMessages()).hasSize(2).extracting("subject").containsOnly("Mailed");
    }

    @Test
    void noSessionManagerWithoutWsEntry() {
        // No properties are set, so the WS entry is missing and the manager bean must be absent.
        new WebApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(WebSocketConfig.class))
                .run(context -> assertThat(context).doesNotHaveBean(WebSocketSessionManager.class));
    }

}
