// Stand-in for EventData of the maker's event SDK (com.ixtazo.lib.ersdk), which no registry serves.
// Gson fills it from the HTML reader's "viewState"; TWDreAnalyticsAsync fills in the rest.
package com.ixtazo.lib.ersdk.elements;

import java.util.List;

/**
 * One reader event: what happened, in which reader, on which package, publication, pages and
 * article.
 */
public class EventData {

    public String eventName;
    public String eventOrigin;
    public String readerType;
    public long contentPackageId;
    public long publicationId;
    public List<Integer> pageNumbers;
    public long articleId;
    public long timestamp;

    public EventData() {
    }

    @Override
    public String toString() {
        return "EventData{eventName=" + eventName + ", eventOrigin=" + eventOrigin + ", readerType=" + readerType
                + ", contentPackageId=" + contentPackageId + ", publicationId=" + publicationId
                + ", pageNumbers=" + pageNumbers + ", articleId=" + articleId + ", timestamp=" + timestamp + "}";
    }
}
