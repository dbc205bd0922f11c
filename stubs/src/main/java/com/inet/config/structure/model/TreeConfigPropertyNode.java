// Stand-in for the platform's class com.inet.config.structure.model.TreeConfigPropertyNode (the maker's platform is not served by any registry).
package com.inet.config.structure.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A node of a tree property: a key, a label, details and the child nodes. A node without details is a category.
 */
public class TreeConfigPropertyNode implements Iterable<TreeConfigPropertyNode> {

    private String key;

    private String label;

    private Map<String, Object> details;

    private List<TreeConfigPropertyNode> nodes = new ArrayList<>();

    /**
     * For the JSON parser.
     */
    private TreeConfigPropertyNode() {
    }

    /**
     * @param key the key
     * @param label the display name
     * @param details the details, null for a category
     */
    public TreeConfigPropertyNode( String key, String label, Map<String, Object> details ) {
        this.key = key;
        this.label = label;
        this.details = details;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the display name
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return the display name
     */
    public String getDisplayName() {
        return label;
    }

    /**
     * @return the details, null for a category
     */
    public Map<String, Object> getDetails() {
        return details;
    }

    /**
     * @return the child nodes
     */
    public List<TreeConfigPropertyNode> getNodes() {
        return nodes;
    }

    /**
     * @param node a new child node
     */
    public void add( TreeConfigPropertyNode node ) {
        nodes.add( node );
    }

    /**
     * Sorts the child nodes of the whole tree by their display names.
     */
    public void sort() {
        nodes.sort( Comparator.comparing( node -> String.valueOf( node.label ), String.CASE_INSENSITIVE_ORDER ) );
        nodes.forEach( TreeConfigPropertyNode::sort );
    }

    @Override
    public Iterator<TreeConfigPropertyNode> iterator() {
        return nodes.iterator();
    }
}
