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
     * Searches the whole string, so a separator inside a directory name also counts. Returns null
     * when there is none.
     */
    public String extension() {
        int dot = fullPath.lastIndexOf(extensionSeparator);
        if(dot == -1) return null;
        return fullPath.substring(dot + 1);
    }

    /**
     * "/a/b.txt" with '/' and '.' gives "b", extension "txt" and path "/a".
     */
    public String filename() {
        int dot = fullPath.lastIndexOf(extensionSeparator);
        int sep = fullPath.lastIndexOf(pathSeparator);
        if(dot == -1) {
            return fullPath.substring(sep + 1);
        }
        return fullPath.substring(sep + 1, dot);
    }

    /**
     * Needs at least one path separator; with none, substring(0, -1) throws.
     */
    public String path() {
        int sep = fullPath.lastIndexOf(pathSeparator);
        return fullPath.substring(0, sep);
    }
}
