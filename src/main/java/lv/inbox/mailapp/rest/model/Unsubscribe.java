/*
 * Wraps the raw List-Unsubscribe value and picks one link from it; a blank value counts as absent.
 */
package lv.inbox.mailapp.rest.model;

/**
 * The unsubscribe link a message offers (List-Unsubscribe); a null url means none is offered.
 */
public class Unsubscribe {
    private final String url;

    public Unsubscribe(String url) {
        this.url = url;
    }

    public boolean hasUnsubscribe() {
        return url != null && !url.trim().isEmpty();
    }

    /**
     * The url to open in a browser; a header may list several links in angle brackets, the
     * first http(s) one is taken, else the first one.
     */
    public String effectiveUrl() {
        if (!hasUnsubscribe()) return null;
        String first = null;
        for (String part : url.split(",")) {
            String link = part.trim();
            // Brackets are stripped and empty entries skipped. A mailto link followed by an https
            // link yields the https link, while a lone mailto link yields that mailto link.
            if (link.startsWith("<") && link.endsWith(">")) link = link.substring(1, link.length() - 1).trim();
            if (link.isEmpty()) continue;
            if (first == null) first = link;
            if (link.startsWith("http://") || link.startsWith("https://")) return link;
        }
        return first;
    }
}
