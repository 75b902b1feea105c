package org.osmdroid.d.b;

/**
 * Stand-in for the map library's XY tile source under its short name (the library is not served under
 * the names the app calls): it names the tile server and gives the zoom limits and the tile size that
 * the map view works with. The stand-in map view fetches no tiles from it.
 */
public class h {

    public final String name;
    public final int minZoom;
    public final int maxZoom;
    public final int tileSizePixels;
    public final String imageFilenameEnding;
    public final String[] baseUrls;

    public h(String name, int minZoom, int maxZoom, int tileSizePixels, String imageFilenameEnding,
            String[] baseUrls) {
        this.name = name;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.tileSizePixels = tileSizePixels;
        this.imageFilenameEnding = imageFilenameEnding;
        this.baseUrls = baseUrls;
    }
}
