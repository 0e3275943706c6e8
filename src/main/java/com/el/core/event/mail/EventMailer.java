/*
 * Delivers MAIL events by email: consume skips other ways, turns each recipient into an address
 * through the resolver, and sends the payload's subject and content to all those addresses in one
 * Mailer call.
 */
package com.el.core.event.mail;

import com.el.core.DevError;
import com.el.core.event.EventConsumer;
import com.el.core.event.EventMessage;
import com.el.core.event.EventWay;
import com.el.core.mail.Mailer;

import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class EventMailer implements EventConsumer {

    private final Mailer mailer;
    private EventUserMailResolver userMailResolver;

    public EventMailer(Mailer mailer, EventUserMailResolver userMailResolver) {
        this.mailer = mailer;
        this.userMailResolver = userMailResolver;
    }

    @Override
    public void consume(EventMessage message) {
        // Messages of any other way are ignored here.
        if (message.getWay() != EventWay.MAIL) return;
        // The addresses are collected into a set, so recipients that resolve to the same address
        // get one copy.
        Set<String> to = message.getRecipients().stream()
                .map(this.userMailResolver::resolve)
                .collect(Collectors.toSet());
        try {
            // A payload that is not an EventMailPayload is a coding error, and it is raised as a
            // DevError instead of a ClassCastException.
            EventMailPayload payload = (EventMailPayload) message.getPayload();
            mailer.send(payload.getSubject(), payload.getContent(), to);
        } catch (ClassCastException e) {
            // 开发者错误
            throw DevError.unexpected(e.getMessage());
        }
    }

    public void setUserMailResolver(EventUserMailResolver userMailResolver) {
        this.userMailResolver = userMailResolver;
    }
}
