package com.ixtazo.twpublishing.ui.flanderstoday;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps the display names of the live-news categories to the identifiers that name their
 * drawables (header_&lt;identifier&gt;, tile images). Names are matched ignoring case.
 */
public class FTTileCategoryMapper {

    private static final Map<String, String> IDENTIFIERS = new HashMap<String, String>();

    static {
        IDENTIFIERS.put("politics", "politics");
        IDENTIFIERS.put("business", "business");
        IDENTIFIERS.put("current affairs", "currentaffairs");
        IDENTIFIERS.put("art & living", "artliving");
        IDENTIFIERS.put("innovation", "innovation");
        IDENTIFIERS.put("education", "education");
    }

    /**
     * @return the identifier of the category, or null when the name is not a live-news category
     */
    public static String getIdentiferForDisplayName(String displayName) {
        if (displayName == null) {
            return null;
        }
        return IDENTIFIERS.get(displayName.trim().toLowerCase(Locale.ROOT));
    }
}
