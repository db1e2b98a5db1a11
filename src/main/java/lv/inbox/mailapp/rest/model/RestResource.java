package lv.inbox.mailapp.rest.model;

import com.google.gson.Gson;

import java.util.Objects;

import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.StringUtils;

/**
 * Builds REST URLs for one user's mailbox. Every URL carries the access token in its query string.
 */
public class RestResource {

    public static final String DEFAULT_FOLDER = "INBOX";

    private static final int DEFAULT_PAGE_SIZE = 25;
    
    private final String TAG = getClass().getName();

    private final String accessToken;
    private Query searchQuery = null;
    
    /** 
     * Used for user identification in queries.
     */
    private String userid = "androiduser";

    private final AppConf appConf;

    public RestResource( AppConf appConf, String userid, String accessToken ) {
        // The token is checked because every URL embeds it. userid and appConf are not checked.
        Objects.requireNonNull( accessToken, "accessToken could not be null");
        this.accessToken = accessToken;
        this.userid = userid;
        this.appConf = appConf;
    }

    public void setSearchQuery( Query searchQuery ) {
        this.searchQuery = searchQuery;
    }

    /**
     * URL to the folder REST resource, including the page size and the search query.
     *
     * @param folderDisplayName
     *              Name of the IMAP folder.
     *              IMPORTANT: could not be null.
     *
     * @param defaultPageSize - maximum number of messages to return
     *
     * @return resource URL for reading messages.
     */
    public String getFolderResource( String folderDisplayName, int defaultPageSize ) {
        // Only the folder name is URL-encoded; the user id goes in as given. getSearchQuery()
        // already begins with "&query=", so it is appended with no separator.
        return appConf.getMapiEndpoint()+"/mailbox/" +getUserid()+"/folders/"+StringUtils.urlencode(folderDisplayName)+"/messages?access_token="+ accessToken + "&limit="+ defaultPageSize + getSearchQuery();
    }

    public String getSearchQuery() {
        // With no query set, the list shows undeleted messages in reverse arrival order.
        return searchQuery != null ? searchQuery.getQueryString() : Query.DEFAULT_QUERY;
    }

    private String getUserid() {
        return userid;
    }

    public String getSendResource() {
        return appConf.getMapiEndpoint() +"/message/send?access_token="+ accessToken;
    }
    
	/**
	 * Used to update IMAP flags of messages in a folder.
	 *
	 * @param folderDisplayName
	 *              Name of the IMAP folder.
	 *              IMPORTANT: could not be null.
	 */
	public String getMessagesUpdateResource( String folderDisplayName ) {
	    return appConf.getMapiEndpoint() +"/mailbox/" +getUserid()+"/folders/"+StringUtils.urlencode(folderDisplayName)+"/messages?access_token="+ accessToken;
    }

    
    public static class Query {

        private static final String[] DEFAULT_SORT = new String[] { "(REVERSE ARRIVAL)" };
        /**
         * DEFAULT_SORT must stay declared above this line. Static fields initialise in textual
         * order, so otherwise sortTerms would still be null here. Gson drops null fields, so the
         * default query would then carry no sort.
         */
        private static final String DEFAULT_QUERY = new Query(new String[] { "UNDELETED" }, DEFAULT_SORT ).getQueryString();

        private String[] searchTerms;
        private String[] sortTerms;

        public Query( String[] searchTerms, String[] sortTerms ) {
            this.searchTerms = searchTerms;
            this.sortTerms = sortTerms;
        }

        public String getQueryString() {
            // Gson serialises the instance fields by name; static constants are skipped. Renaming
            // searchTerms or sortTerms therefore changes the JSON the server gets. Example:
            // {"searchTerms":["UNDELETED","UNSEEN"],"sortTerms":["(REVERSE ARRIVAL)"]}, then
            // URL-encoded.
            return "&query=" + StringUtils.urlencode(new Gson().toJson(this));
        }

        public static Query buildSearchQuery( String searchQuery ) {
            // The terms are IMAP SEARCH keys in prefix form. OR takes the next two criteria, so
            // the same text is matched against both sender and subject, and UNDELETED is ANDed
            // with the result.
            String[] searchTerms = new String[] { "UNDELETED", "OR", "FROM", searchQuery, "SUBJECT", searchQuery };
            return new Query( searchTerms, DEFAULT_SORT  );
        }

        public static Query buildUnreadFilter() {
            String[] searchTerms = new String[] { "UNDELETED", "UNSEEN" };
            return new Query( searchTerms, DEFAULT_SORT  );
        }

        public static Query buildImportantdFilter() {
            String[] searchTerms = new String[] { "UNDELETED", "FLAGGED" };
            return new Query( searchTerms, DEFAULT_SORT  );
        }
    }
}
