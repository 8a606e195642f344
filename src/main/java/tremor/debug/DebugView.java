package tremor.debug;

/**
 * One debug layer, as the renderer reaches for it.
 */
public enum DebugView {
    /**
     * Each id is the constant's name in lower case.
     */
    PATH("path"),

    NORMALS("normals"),

    GRAPH("graph"),

    HEARING("hearing");

    private final String id;

    DebugView(String id) {
        this.id = id;
    }

    /** The view's id. */
    public String id() {
        return id;
    }
}
