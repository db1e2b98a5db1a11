// Stand-in for the esafirm image picker: not the real library. A picked image, as a local file.
package com.esafirm.imagepicker.model;

public class Image {

    /**
     * Only the path is kept; the library's Image also carries an id and a name.
     */
    private final String path;

    public Image(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return "Image{path=" + path + "}";
    }
}
