/*
 * Sends one plain-text mail from a fixed sender address to a set of recipients through Spring's
 * JavaMailSender, building a fresh message on each call.
 */
package com.el.core.mail;

import java.util.Collection;

import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;

public class Mailer {

    private final JavaMailSender sender;
    private final String from;

    public Mailer(JavaMailSender sender, String from) {
        this.sender = sender;
        this.from = from;
    }

    public void send(String subject, String content, Collection<String> to) {
        SimpleMailMessage message = new SimpleMailMessage();
        message.setFrom(from);
        // All recipients share one message's To header rather than each getting their own message.
        message.setTo(to.toArray(String[]::new));
        message.setSubject(subject);
        message.setText(content);
        sender.send(message);
    }

}
