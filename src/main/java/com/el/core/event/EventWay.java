package com.el.core.event;

import lombok.Getter;
import lombok.ToString;

/**
 * Each consumer ignores a message unless its way equals that consumer's own constant.
 */
@Getter
@ToString
public enum EventWay {

    /** For mail or email. */
    MAIL("邮件通知"),

    /** For in-site or websocket messages. */
    SOCK("站内通知"),

    /** For sms messages. */
    SMS("短信通知"),

    /** Notice wx */
    WX("微信通知"),

    /** For other way. */
    MISC("其他方式");

    private final String desc;

    EventWay(String desc) {
        this.desc = desc;
    }

}
