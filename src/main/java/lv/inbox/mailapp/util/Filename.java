/*
 * Splits a path string into directory, base name and extension, using separator characters chosen
 * by the caller.
 */
package lv.inbox.mailapp.util;

public class Filename {
    private String fullPath;
    private char pathSeparator, extensionSeparator;

    public Filename(String str, char sep, char ext) {
        fullPath = str;
        pathSeparator = sep;
        extensionSeparator = ext;
    }

    /**
     * Returns null when the last path element has no separator, even if a directory name has one.
     */
    public String extension() {
        int dot = fullPath.lastIndexOf(extensionSeparator);
        if(dot == -1 || dot < fullPath.lastIndexOf(pathSeparator)) return null;
        return fullPath.substring(dot + 1);
    }

    public String filename() {
        // For example, "/a/b.c/file" with '/' and '.' gives "file", because the dot comes before
        // the last slash.
        int dot = fullPath.lastIndexOf(extensionSeparator);
        int sep = fullPath.lastIndexOf(pathSeparator);
        if(dot == -1 || dot < sep) {
            return fullPath.substring(sep + 1);
        }
        return fullPath.substring(sep + 1, dot);
    }

    public String path() {
        // Needs at least one path separator: with none, sep is -1 and substring throws.
        int sep = fullPath.lastIndexOf(pathSeparator);
        return fullPath.substring(0, sep);
    }
}
