// Stand-in for the platform's class com.inet.config.structure.model.TreeConfigProperty (the maker's platform is not served by any registry).
package com.inet.config.structure.model;

/**
 * A property whose value is a tree of nodes, given as {@link TreeConfigPropertyNode} or as its JSON.
 */
public class TreeConfigProperty extends ConfigProperty {

    /**
     * @param order the position in the group
     * @param key the key of the value
     * @param type the type of the editor, "Tree" followed by the key
     * @param label the label
     * @param value the root of the tree
     * @param tooltip the tool tip
     */
    public TreeConfigProperty( int order, String key, String type, String label, TreeConfigPropertyNode value, String tooltip ) {
        super( order, key, type, label, value, tooltip, null );
    }
}
