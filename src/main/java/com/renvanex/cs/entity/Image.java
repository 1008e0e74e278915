package com.renvanex.cs.entity;

/**
 * An image of the device's media store; two images with one path are the same image.
 */
public class Image {
    public String path;
    public String name;
    public long time;

    public Image(String path, String name, long time) {
        this.path = path;
        this.name = name;
        this.time = time;
    }

    @Override
    public boolean equals(Object o) {
        // Only the path counts; name and time are ignored. An image with a null path equals
        // nothing.
        return o instanceof Image && path != null && path.equals(((Image) o).path);
    }

    @Override
    public int hashCode() {
        // Matches equals: the hash comes from the path alone.
        return path == null ? 0 : path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
