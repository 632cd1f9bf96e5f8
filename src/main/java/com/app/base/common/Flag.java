/*
 * Named item with a settable selection state, false until setSelected is called.
 */
package com.app.base.common;

public class Flag {
    private boolean selected = false;

    private String name;

    public Flag(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
