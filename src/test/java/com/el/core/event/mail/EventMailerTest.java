/*
 * Exercises EventMailer against an in-process GreenMail SMTP server: each case builds an
 * EventMessage with three recipients, passes it to consume and inspects what the server captured.
 * The address function lowercases ids, so users whose ids differ only in case must merge into one
 * address.
 */
package com.el.core.event.mail;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.el.core.DevError;
import com.el.core.event.EventMessage;
import com.el.core.event.EventUser;
import com.el.core.event.EventWay;
import com.el.core.mail.Mailer;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.mail.javamail.JavaMailSenderImpl;

class EventMailerTest {

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

    /**
     * The component is named getId so the generated accessor is getId(), which is the method
     * EventUser requires.
     */
    record User(String getId) implements EventUser {
    }

    record Mail(String getSubject, String getContent) implements EventMailPayload {
    }

    private final EventMailer mailer = new EventMailer(mailer(),
            user -> String.valueOf(user.getId()).toLowerCase() + "@example.com");

    private static Mailer mailer() {
        JavaMailSenderImpl sender = new JavaMailSenderImpl();
        sender.setHost("localhost");
        // Must match the port that GreenMail's test SMTP setup listens on.
        sender.setPort(ServerSetupTest.SMTP.getPort());
        return new Mailer(sender, "events@example.com");
    }

    private static EventMessage message(EventWay way, Serializable payload) {
        EventMessage message = new EventMessage();
        message.setWay(way);
        message.setRecipients(List.of(new User("alice"), new User("bob"), new User("Bob")));
        message.setPayload(payload);
        return message;
    }

    @Test
    void mailsEachDistinctAddressOnce() throws Exception {
        mailer.consume(message(EventWay.MAIL, new Mail("Hello", "Some text")));

        MimeMessage[] received = greenMail.getReceivedMessages();
        // GreenMail keeps one copy per delivered address, so a single message to two addresses
        // shows up twice.
        assertThat(received).hasSize(2);
        assertThat(received[0].getSubject()).isEqualTo("Hello");
        assertThat(GreenMailUtil.getBody(received[0])).isEqualTo("Some text");
        // Both addresses sit in one To header, which proves a single message was sent rather than
        // two.
        assertThat(Arrays.stream(received[0].getRecipients(Message.RecipientType.TO)).map(String::valueOf))
                .containsExactlyInAnyOrder("alice@example.com", "bob@example.com");
    }

    @Test
    void ignoresOtherWays() {
        // A SOCK message must reach no mailbox.
        mailer.consume(message(EventWay.SOCK, new Mail("Hello", "Some text")));

        assertThat(greenMail.getReceivedMessages()).isEmpty();
    }

    @Test
    void rejectsPayloadOfAnotherType() {
        // A String payload is not an EventMailPayload, so the mailer must fail with DevError
        // before anything is sent.
        assertThatThrownBy(() -> mailer.consume(message(EventWay.MAIL, "plain text")))
                .isInstanceOf(DevError.class);
        assertThat(greenMail.getReceivedMessages()).isEmpty();
    }

}
