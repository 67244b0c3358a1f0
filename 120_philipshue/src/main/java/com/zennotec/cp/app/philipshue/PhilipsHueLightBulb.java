package com.zennotec.cp.app.philipshue;

/**
 * A light bulb of a bridge: its id on the bridge and its name.
 */
public class PhilipsHueLightBulb {

    private String id;

    private String name;

    /**
     * id is the key the bridge lists the bulb under; the name falls back to that id when the
     * bridge gives none.
     */
    public PhilipsHueLightBulb(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
