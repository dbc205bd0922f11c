package com.inet.lib.search;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import com.inet.lib.layout2.TextUtils;

/**
 * A {@link SearchEntry} is the representation of a {@link SearchResult} inside the SearchPopup
 */
public class SearchEntry implements SearchResult {

    private final String displayName;
    private final JComponent component;
    private String[] words;
    private ArrayList<String> keywords = new ArrayList<String>();    
    private int matchCount = 0;
    
    private List<Activatable> actions = new ArrayList<>();

    /**
     * constructor
     *
     * @param displayName means word for showing inside a searchResultLabel
     * @param component the component this entry belongs to
     */
    public SearchEntry(String displayName, JComponent component) {
        this.displayName = displayName;
        this.component = component;
        // this words separation is _not_ i18n support but will work to parse comma and spaces
        if (displayName != null) {
            // Both splits are kept. For "Page, Setup", split1 gives "Page," and "Setup" and split2
            // gives "Page", ", " and "Setup", so words holds five entries and each whole word
            // appears twice.
            String[] split1 = displayName.split("\\s+");
            String[] split2 = displayName.split("(?!^)\\b");
            words = new String[split1.length + split2.length];
            System.arraycopy(split1, 0, words, 0 , split1.length);
            System.arraycopy(split2, 0, words, split1.length , split2.length);
        }
    }

    /**
     * A getter for the displayed name
     *
     * @return String
     */
    @Override
    public String getDisplayName() {
        return displayName;
    }
 
    @Override
    public void show() {
        // Actions run from the last added to the first.
        for (int i = getActions().size()-1; i >= 0; i--) {
            getActions().get(i).activate();
        }
    }
    /**
     * Calculate how well this entry matches the search terms
     *
     * @param searches the search terms
     * @return the score, 0 if a search term does not match
     */
    public int matchScore(String[] searches) {
        // searches must not be null once displayName is non-empty; an empty array scores 0.
        int sum = 0;
        // This also guards words, which stays null for a null displayName.
        if (displayName == null || "".equals(displayName)){
            return 0;
        }
        // For each searchkey we must find a match
        for (int searchPos = 0; searchPos < searches.length; searchPos++) {
            int weight = 0;
            // search a match within the words of the search entry
            for (int i = 0; i < words.length; i++) {
                // Each word hit adds 2 and each keyword hit adds 1; with the example above, the
                // term "page" scores 4 from words alone.
                if (TextUtils.matchWildcard(words[i].toLowerCase(), searches[searchPos].toLowerCase() + "*")) {
                    weight += 2; // If they start at the beginning of a word we weight them higher
                }
            }
            for (int i = 0; i < keywords.size(); i++) {
                if (keywords.get(i) != null) {
                    if (TextUtils.matchWildcard(keywords.get(i).toLowerCase(), searches[searchPos].toLowerCase() + "*")) {
                        weight++;
                    }
                }
            }
            // If this seachkey could not be found in the Entry, this is not part of the search result
            if (weight == 0) {
                // Returning here leaves matchCount at its previous value.
                return 0;
            }
            sum += weight;
        }
        matchCount = sum;
        return sum;
    }
    
    /**
     * Add a {@link Activatable} class for activation
     * 
     * @param action to activate color, expand etc.
     */
    public void addAction(Activatable action) {
        getActions().add(action);
    }
    
    /**
     * Add a keyword row into the search toolbar popup for this entry
     *
     * @param keyword label as text
     */
    public void addKeyword(String keyword) {
        this.keywords.add(keyword);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public String toString() {
        // A name "N" with keywords "A" and "B" gives <html><b>N</b> &lt; B - A &gt;</html>; with
        // no keywords only the bold name remains.
        String keywordsHTML = new String("<html><b>" + displayName + "</b>");
        for (int i = keywords.size() - 1; i >= 0; i--) {
            if (i == keywords.size() - 1) {
                keywordsHTML += " &lt; " + keywords.get(i);
            } else {
                keywordsHTML += " - " + keywords.get(i);
            }
            if (i == 0) {
                keywordsHTML += " &gt;";
            }
        }
        keywordsHTML += "</html>";
        return keywordsHTML;
    }

    /**
     * return the last calculated match score
     * @return int
     */
    public int getMatchCount() {
        return matchCount;
    }

    /**
     * return the component
     *
     * @return component
     */
    public JComponent getComponent() {
        return component;
    }

    /**
     * return the actions of this entry
     *
     * @return list of actions
     */
    public List<Activatable> getActions() {
        return actions;
    }
    
}
