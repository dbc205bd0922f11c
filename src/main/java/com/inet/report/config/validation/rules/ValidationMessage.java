package com.inet.report.config.validation.rules;

/**
 * Contains the message id and the params of the validation result.
 * 
 */
public class ValidationMessage
{
    private String   messageKey;

    private Object[] params;

    /**
     * @param messageKey the key for the message template
     */
    public ValidationMessage( String messageKey )
    {
        // The cast passes a null array, so getParams returns null for key-only messages rather
        // than an empty array.
        this( messageKey, (Object[])null );
    }

    /**
     * @param messageKey for the message template
     * @param params the parameter array to replace the variables in the message template.
     */
    public ValidationMessage( String messageKey, Object... params )
    {
        this.messageKey = messageKey;
        // The array is stored as given, so later changes by the caller show up in the message.
        this.params = params;
    }

    /**
     * @return the parameter array for the message template
     */
    public Object[] getParams()
    {
        return params;
    }

    /**
     * @param params the parameter array for the message template
     */
    public void setParams( Object[] params )
    {
        this.params = params;
    }

    /**
     * @return the key for the message template.
     */
    public String getMessageKey()
    {
        return messageKey;
    }
}
