package com.el.core.event.mail;

import java.io.Serializable;

/**
 * EventMailer casts every MAIL message's payload to this type before sending.
 */
public interface EventMailPayload extends Serializable {

    /**
     * Get subject of the mail.
     * */
    String getSubject();

    /**
     * Get text of the mail.
     * */
    String getContent();

}
