// Stand-in for the platform's class com.inet.field.fieldtypes.FieldType (the maker's platform is not served by any registry).
package com.inet.field.fieldtypes;

import com.inet.search.SearchDataType;

/**
 * How the values of a field are edited and searched.
 *
 * @param <T> the value type
 */
public class FieldType<T> {

    private boolean searchTag = true;

    private boolean nullSupported = true;

    private SearchDataType searchDataType = SearchDataType.String;

    /**
     * @return this type without a search tag for the field
     */
    public FieldType<T> withoutSearchTag() {
        searchTag = false;
        return this;
    }

    /**
     * @param supported if the field can have no value
     * @return this type
     */
    public FieldType<T> withNullSupported( boolean supported ) {
        nullSupported = supported;
        return this;
    }

    /**
     * @param type the type of the values in the search
     * @return this type
     */
    public FieldType<T> withSearchDataType( SearchDataType type ) {
        searchDataType = type;
        return this;
    }
}
