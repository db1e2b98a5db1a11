// Stand-in mail service, search: not an IMAP server; evaluates the IMAP SEARCH keys (prefix form)
// the app sends in RestResource.Query, and sorts by its sortTerms.
package stubs.mailserver;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

final class Search {

    private final List<String> terms;
    private int pos;

    private Search(List<String> terms) {
        this.terms = terms;
    }

    /** All top-level keys must match (IMAP ANDs them). */
    static Predicate<Store.Msg> parse(List<String> terms) {
        Search s = new Search(terms);
        Predicate<Store.Msg> all = m -> true;
        while (s.pos < terms.size()) all = all.and(s.key());
        return all;
    }

    static Comparator<Store.Msg> sort(List<String> sortTerms) {
        Comparator<Store.Msg> c = Comparator.comparingLong(m -> m.uid);
        if (sortTerms == null || sortTerms.isEmpty()) return c;
        // Only the first list entry is read. If that entry holds several criteria, such as
        // "(REVERSE DATE SUBJECT)", it matches no case and falls back to uid order, whereas IMAP
        // SORT honours each criterion in turn.
        String t = sortTerms.get(0).replace("(", "").replace(")", "").trim().toUpperCase(Locale.ROOT);
        boolean reverse = t.startsWith("REVERSE ");
        String key = reverse ? t.substring(8).trim() : t;
        switch (key) {
            case "ARRIVAL": c = Comparator.<Store.Msg>comparingLong(m -> m.received).thenComparingLong(m -> m.uid); break;
            case "DATE": c = Comparator.<Store.Msg>comparingLong(m -> m.date).thenComparingLong(m -> m.uid); break;
            // Sorts on the whole lowercased subject with no uid tie-break. IMAP SORT SUBJECT
            // compares the base subject, with reply and forward prefixes removed.
            case "SUBJECT": c = Comparator.comparing(m -> m.subject.toLowerCase(Locale.ROOT)); break;
            case "SIZE": c = Comparator.comparingLong(Store.Msg::size); break;
            default: break;
        }
        return reverse ? c.reversed() : c;
    }

    private String next() {
        if (pos >= terms.size()) throw new MailServer.HttpError(400, "search: missing argument");
        return terms.get(pos++);
    }

    private Predicate<Store.Msg> key() {
        String k = next().toUpperCase(Locale.ROOT);
        switch (k) {
            case "ALL": return m -> true;
            case "OR": {
                Predicate<Store.Msg> a = key(), b = key();
                return a.or(b);
            }
            case "NOT": return key().negate();
            case "SEEN": return flag("SEEN");
            case "UNSEEN": return flag("SEEN").negate();
            case "FLAGGED": return flag("FLAGGED");
            case "UNFLAGGED": return flag("FLAGGED").negate();
            case "ANSWERED": return flag("ANSWERED");
            case "UNANSWERED": return flag("ANSWERED").negate();
            case "DELETED": return flag("DELETED");
            case "UNDELETED": return flag("DELETED").negate();
            case "DRAFT": return flag("DRAFT");
            case "UNDRAFT": return flag("DRAFT").negate();
            case "KEYWORD": return flag(Mime.flag(next()));
            case "UNKEYWORD": return flag(Mime.flag(next())).negate();
            case "FROM": return addr(next(), 0);
            case "TO": return addr(next(), 1);
            case "CC": return addr(next(), 2);
            case "BCC": return addr(next(), 3);
            case "SUBJECT": {
                String v = next().toLowerCase(Locale.ROOT);
                return m -> m.subject.toLowerCase(Locale.ROOT).contains(v);
            }
            case "BODY": {
                String v = next().toLowerCase(Locale.ROOT);
                return m -> body(m).contains(v);
            }
            // Here TEXT looks only at the body, the subject and the From, To and Cc addresses.
            // IMAP TEXT covers every header as well as the body, so matches in Bcc, Reply-To or
            // other headers are missed.
            case "TEXT": {
                String v = next().toLowerCase(Locale.ROOT);
                return m -> body(m).contains(v) || m.subject.toLowerCase(Locale.ROOT).contains(v)
                        || addr(v, 0).or(addr(v, 1)).or(addr(v, 2)).test(m);
            }
            case "LARGER": {
                long n = Long.parseLong(next());
                return m -> m.size() > n;
            }
            case "SMALLER": {
                long n = Long.parseLong(next());
                return m -> m.size() < n;
            }
            // Any key not listed above, such as SINCE, BEFORE, HEADER, UID or a sequence set,
            // fails with 400 instead of being evaluated as an IMAP server would.
            default: throw new MailServer.HttpError(400, "search key not supported: " + k);
        }
    }

    private static Predicate<Store.Msg> flag(String f) {
        return m -> m.flags.contains(f);
    }

    private static String body(Store.Msg m) {
        return (m.html ? Mime.htmlToText(m.body) : m.body).toLowerCase(Locale.ROOT);
    }

    private static Predicate<Store.Msg> addr(String value, int which) {
        String v = value.toLowerCase(Locale.ROOT);
        return m -> {
            Store.Addr[] list = which == 0 ? m.from : which == 1 ? m.to : which == 2 ? m.cc : m.bcc;
            for (Store.Addr a : list) if (a.toString().toLowerCase(Locale.ROOT).contains(v)) return true;
            return false;
        };
    }
}
