/*
 * Immutable message that carries only the id of a project to start.
 */
package com.belsaria.ikonclient.events;

public class StartProjectEvent {
    public final long id;

    public StartProjectEvent(long id) {
        this.id = id;
    }

}
