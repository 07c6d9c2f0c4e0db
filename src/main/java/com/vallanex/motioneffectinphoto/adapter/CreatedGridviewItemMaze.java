package com.vallanex.motioneffectinphoto.adapter;

/**
 * One saved video of the list: its display name, media store URI and file path.
 */
public class CreatedGridviewItemMaze {
    private String name;
    private String uri;
    private String path;

    public CreatedGridviewItemMaze(String name, String uri, String path) {
        this.name = name;
        this.uri = uri;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }

    public String getPath() {
        return path;
    }
}
