package com.inet.report.biff;

/**
 * A key and its value.
 */
class DialogContent
{
    private Object key, value;

    /**
     * Stores the pair as given. No check is made, and both may be null.
     */
    DialogContent( Object key, Object value )
    {
        this.key = key;
        this.value = value;
    }
}
