/*
 * FAQ entry read from one JSON object and never changed afterwards. The constructor throws
 * JSONException if id, title or url is missing or has the wrong type.
 */
package faqdata;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One FAQ as the server lists it: its id, title and the URL of its page.
 */
public class Faq {
    private final int id;
    private final String title;
    private final String url;

    public Faq(JSONObject data) throws JSONException {
        id = data.getInt("id");
        title = data.getString("title");
        url = data.getString("url");
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
