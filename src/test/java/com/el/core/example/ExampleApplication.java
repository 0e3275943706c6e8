/*
 * Demo Spring Boot app that is also the controller: HTTP Basic guards every request, two in-memory
 * users exist, and POST /events turns request parameters into an EventMessage. The message's
 * sender is the authenticated principal and its recipients come from repeated to parameters. The
 * message is then handed to every EventConsumer bean in turn.
 */
package com.el.core.example;

import com.el.core.event.EventConsumer;
import com.el.core.event.EventMessage;
import com.el.core.event.EventUser;
import com.el.core.event.EventWay;
import com.el.core.event.mail.EventMailPayload;
import com.el.core.event.mail.EventMailer;
import com.el.core.mail.Mailer;

import java.security.Principal;
import java.util.List;

import lombok.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The host application of the example: signs users in, makes the EventMailer and posts events.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    /**
     * Every EventConsumer bean in the context, including the EventMailer declared below.
     */
    private final List<EventConsumer> consumers;

    public ExampleApplication(List<EventConsumer> consumers) {
        this.consumers = consumers;
    }

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        // Authentication covers the WebSocket handshake too; CSRF is off so clients can POST
        // without a token.
        return http.authorizeHttpRequests(requests -> requests.anyRequest().authenticated())
                .httpBasic(Customizer.withDefaults())
                .csrf(csrf -> csrf.disable())
                .build();
    }

    @Bean
    InMemoryUserDetailsManager users() {
        // {noop} keeps passwords unencoded; each password equals its username, which the
        // end-to-end test relies on.
        return new InMemoryUserDetailsManager(
                User.withUsername("alice").password("{noop}alice").roles("USER").build(),
                User.withUsername("bob").password("{noop}bob").roles("USER").build());
    }

    @Bean
    static EventMailer eventMailer(JavaMailSender sender) {
        return new EventMailer(new Mailer(sender, "events@example.com"), user -> user.getId() + "@example.com");
    }

    @PostMapping("/events")
    public void post(@RequestParam EventWay way, @RequestParam(required = false) List<String> to,
                     @RequestParam String subject, @RequestParam String content, Principal principal) {
        EventMessage message = new EventMessage();
        message.setWay(way);
        message.setSender(new Member(principal.getName()));
        // Without to, recipients are empty, which the socket consumer treats as a broadcast to all
        // sessions.
        message.setRecipients(to == null ? List.of() : to.stream().<EventUser>map(Member::new).toList());
        message.setPayload(new Mail(subject, content));
        // Consumers run one after another on the request thread; an exception from one skips the
        // rest and fails the request.
        consumers.forEach(consumer -> consumer.consume(message));
    }

    @Value
    static class Member implements EventUser {
        String id;
    }

    @Value
    static class Mail implements EventMailPayload {
        String subject;
        String content;
    }

}
