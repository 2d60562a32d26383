/*
 * One shared holder of the FAQs added from the server's JSON and of the current search text.
 * getFilteredFaqs builds a new list on each call and keeps the order of faqs.
 */
package faqdata;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The FAQs that the server sent, and the FAQ list's search text (lower case).
 */
public class FaqList {
    private static FaqList instance;

    public final List<Faq> faqs = new ArrayList<>();
    public String searchText = "";

    public static FaqList getInstance() {
        if (instance == null) {
            instance = new FaqList();
        }
        return instance;
    }

    public void addFaq(JSONObject data) throws JSONException {
        faqs.add(new Faq(data));
    }

    /**
     * The FAQs whose lower-cased title holds searchText.
     */
    public List<Faq> getFilteredFaqs() {
        List<Faq> filtered = new ArrayList<>();
        for (Faq faq : faqs) {
            // Only the title is lower-cased, so searchText must already be lower case. For
            // example, "pass" matches the title "Reset Password".
            if (faq.getTitle().toLowerCase().contains(searchText)) {
                filtered.add(faq);
            }
        }
        return filtered;
    }
}
