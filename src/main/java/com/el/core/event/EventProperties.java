/*
 * Binds keys under the event prefix into three fields; Lombok's @Data supplies the setters that
 * Spring binding uses.
 */
package com.el.core.event;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "event")
public class EventProperties {

    private String wsEntry;
    private String[] wsAllow;
    private int wsUsers;

}
