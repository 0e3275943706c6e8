package com.el.core.event;

import java.io.Serializable;

/**
 * Must override {@code #hashCode} and {@code #equals}!!!
 * */
public interface EventUser extends Serializable {

    /**
     * Matched against session principal names through String.valueOf, so its string form must
     * equal that name.
     */
    Object getId();

}
