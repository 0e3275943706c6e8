/*
 * Maps an event user to the email address that EventMailer sends to.
 */
package com.el.core.event.mail;

import com.el.core.event.EventUser;

@FunctionalInterface
public interface EventUserMailResolver {

    String resolve(EventUser user);

}
