/*
 * Carries one event from a sender to its recipients over a chosen way; equality and toString leave
 * out the payload, and createTime is set from TimeUtil.toEpochMilli() when the message is built.
 */
package com.el.core.event;

import com.el.core.util.TimeUtil;

import java.io.Serializable;
import java.util.Collection;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString(exclude = "payload")
@EqualsAndHashCode(exclude = "payload")
public class EventMessage implements Serializable {

    private EventWay way;
    private EventUser sender;
    private Collection<EventUser> recipients;
    long createTime = TimeUtil.toEpochMilli();
    private Serializable payload;

}
