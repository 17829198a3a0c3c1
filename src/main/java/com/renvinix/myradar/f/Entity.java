/*
 * Base for stored records; holds the row id that subclasses such as Marker share.
 */
package com.renvinix.myradar.f;

/**
 * Parent entity
 */
public class Entity {

    private long id;

    protected Entity() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
