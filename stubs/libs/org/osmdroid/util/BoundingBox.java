package org.osmdroid.util;

/**
 * Stand-in for the map library's bounding box of the visible map (the library is not served under the
 * names the app calls), holding the two edges the app reads, in millionths of a degree: f() is the
 * northern edge and g() the western edge, so any pan or zoom changes at least one of them.
 */
public class BoundingBox {

    private final int northE6;
    private final int westE6;

    public BoundingBox(int northE6, int westE6) {
        this.northE6 = northE6;
        this.westE6 = westE6;
    }

    /** Northern edge (latitude E6). */
    public int f() {
        return northE6;
    }

    /** Western edge (longitude E6). */
    public int g() {
        return westE6;
    }
}
