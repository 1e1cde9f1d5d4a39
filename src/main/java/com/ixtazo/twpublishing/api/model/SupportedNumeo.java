/*
 * Holds three URL templates, one per edition type, that Gson reads from a JSON string stored in
 * preferences under "SupportedNumeo". getUrl fills the chosen template with a publication date.
 * sendRequest fires a URL on a new background thread and only logs the response. trackVIMNumeo
 * builds a second URL from a content package, a table of brand prefixes and the device class, then
 * sends it the same way. The only shared state is the three template fields, so an instance built
 * with no stored JSON returns null from getUrl for every type.
 */
package com.ixtazo.twpublishing.api.model;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class SupportedNumeo
{
    /**
     * Selects which of the three template fields getUrl reads.
     */
    public enum Type { DAILY, WEEKEND, SUNDAY };

    /**
     * Gson maps the JSON keys "Daily", "Weekend" and "Sunday" onto these fields. A key missing
     * from the stored JSON leaves its field null.
     */
    @SerializedName("Daily")
    public String daily;
    @SerializedName("Weekend")
    public String weekend;
    @SerializedName("Sunday")
    public String sunday;

    /**
     * A null numeoType matches neither of the first two checks, so it falls through to the sunday
     * template.
     */
    public String getUrl(Type numeoType, String date)
    {
        String url = null;

        if(numeoType == Type.DAILY) {
            url = daily;
        }
        else if(numeoType == Type.WEEKEND) {
            url = weekend;
        }
        else {
            url = sunday;
        }

        if (url != null) {
            // Pattern.quote makes the brackets literal rather than a character class, and every
            // occurrence is replaced. For example, template "a?d=[date_parution]" with date "X"
            // gives "a?d=X". The date is used as a regex replacement string, so any '$' or '\' in
            // it is read as a group reference or an escape.
            return url.replaceAll(Pattern.quote("[date_parution]"), date);
        }

        return null;

    }

    /**
     * Returns an empty instance rather than null when nothing is stored, so callers can call
     * getUrl directly and get null back.
     */
    public static SupportedNumeo getLocalSupportedNumeo(Context context)
    {
        String supportedNumeoStr = TWPreferencesHelper.getStringValue(context, "SupportedNumeo");

        if (supportedNumeoStr != null)
        {
            Gson gson = new Gson();
            return gson.fromJson(supportedNumeoStr, SupportedNumeo.class);
        }
        return new SupportedNumeo();
    }

    /**
     * Each call starts its own thread and returns at once, so the caller gets no result. A null or
     * malformed URL and any I/O error are printed and swallowed inside the thread. The body is
     * read in full only to be logged, and the connection is always disconnected in the finally
     * block.
     */
    public void sendRequest(final String url)
    {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                HttpURLConnection urlConnection = null;
                try {
                    URL urlObj = new URL(url);
                    urlConnection = (HttpURLConnection) urlObj.openConnection();
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    String data = IOUtils.toString(in);
                    Log.d(SupportedNumeo.class.getSimpleName(), data);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (urlConnection != null)
                    {
                        urlConnection.disconnect();
                    }
                }

            }
        });

        thread.start();
    }

    /**
     * brandPrefix selects a code pair from the switch below, and isTablet picks the first code of
     * the pair. The reader link repeats the package ID as both path and fragment.
     */
    public void trackVIMNumeo(ContentPackage contentPackage, String brandPrefix, boolean isTablet)
    {
        String kantar_url_pattern = "https://reader.publisher.example/data/" + contentPackage.getContentPackageID() + "/reader/reader.html#!" + contentPackage.getContentPackageID();

        try {
            // The link is encoded so it can sit as a single query value. If encoding fails, the
            // raw link is substituted instead.
            kantar_url_pattern = URLEncoder.encode(kantar_url_pattern,"UTF8");
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        String region_code = "";
        // A null brandPrefix throws NullPointerException here. Any unlisted prefix takes the
        // default branch, which uses the same pair as "TWPVIMFRA".
        switch (brandPrefix)
        {
            case "TWPVIMTOU":
                region_code = isTablet? "480": "467";
                break;
            case "TWPVIMSTR":
                region_code = isTablet? "479": "466";
                break;
            case "TWPVIMREN":
                region_code = isTablet? "478": "465";
                break;
            case "TWPVIMPAR":
                region_code = isTablet? "477": "464";
                break;
            case "TWPVIMNIC":
                region_code = isTablet? "476": "463";
                break;

            case "TWPVIMNAN":
                region_code = isTablet? "475": "462";
                break;

            case "TWPVIMMON":
                region_code = isTablet? "474": "461";
                break;
            case "TWPVIMMAR":
                region_code = isTablet? "473": "460";
                break;
            case "TWPVIMLYO":
                region_code = isTablet? "472": "459";
                break;
            case "TWPVIMLIL":
                region_code = isTablet? "471": "458";
                break;
            case "TWPVIMBOR":
                region_code = isTablet? "469": "456";
                break;
            case "TWPVIMFRA":
                region_code = isTablet? "468": "455";
                break;
            default:
                region_code = isTablet? "468": "455";
                break;
        }

        // Formats the publication date as eight digits with no separators.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String dateString = sdf.format(contentPackage.getContentPackagePublicationDate());
        String url = "https://acpm-suivivn.com/track?link=[regionCode]&n=[publicationDate]&url=[linkToPublication]";

        // String.replace is literal, unlike the regex-based replaceAll in getUrl, so the
        // substituted values need no escaping.
        url=url.replace("[publicationDate]", dateString);
        url=url.replace("[linkToPublication]", kantar_url_pattern);
        url=url.replace("[regionCode]", region_code);

        sendRequest(url);

    }
}
