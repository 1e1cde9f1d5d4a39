package com.ixtazo.twpublishing.model;

import java.util.List;

/**
 * The links that a page of the HTML reader hands to the app, read with Gson from its message
 * {"sendLinksToClient": [{"title": ..., "url": ...}, ...]}.
 */
public class HtmlLinks {

    public List<Link> sendLinksToClient;

    public static class Link {
        public String title;
        public String url;
    }
}
