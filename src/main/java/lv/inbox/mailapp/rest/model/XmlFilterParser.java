/*
 * Declares a parser type whose single parse method takes an InputStream of filter data.
 */
package lv.inbox.mailapp.rest.model;

import java.io.InputStream;

public class XmlFilterParser {

    public void parse( InputStream filterStream ) {
    }
}
