package com.inet.swing.configuration.view;

/**
 * Shows an error of the configuration GUI to the user.
 */
public interface ShowErrorDialog {

    /**
     * @param error the error
     */
    void showError( Throwable error );
}
