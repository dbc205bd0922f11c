package com.inet.pdfc.plugin;

import com.inet.annotations.PublicApi;
import com.inet.pdfc.PDFC;

/**
 * Interface for registration of additional Command Line Parameter of the console application
 */

@PublicApi
public interface CommandLineParameter {
        
    /**
     * Key of the parameter
     * 
     * @return Key of the parameter
     */
    public String getKey();
    
    /**
     * Short cut of the parameter, if any is defined
     * 
     * @return Short cut of the parameter, a null char if none was defined.
     */
    public char getShortcut();
    
    /**
     * Hat the command line parameter a value
     * 
     * @return true if the parameter needs a value
     */
    public boolean hasValue();

    /**
     * Returns the error that will be logged if {@link #hasValue()} is true and no value was provided.
     * 
     * @return the error message id
     */
    public String getMissingArgMsg();

    /**
     * Execution of the command
     * 
     *@param param incoming parameter
     *@param value value of the parameter
     */
    public void execute(PDFC.ComparisonParameters param, String value);
    
    /**
     * Gets the help message which will be shown if the help entry was selected.
     * @return the help message
     */
    public String getHelpMessage();
}
