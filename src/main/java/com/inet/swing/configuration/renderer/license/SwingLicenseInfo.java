package com.inet.swing.configuration.renderer.license;

import java.awt.Component;

/**
 * Diese Klasse dient dazu einen LizenzInfo anzuzeigen.
 */
@SuppressWarnings({ "javadoc" })
public interface SwingLicenseInfo
{
    /**
     * @return true, wenn die Lizenz gueltig ist.
     */
    public boolean isValid();

    /**
     * Erzeugt ein passendes LicenseInfo fuer einen Lizenzschluessel
     * 
     * @param pnl der zu pruefende Lizenzschluessel
     * @return ein LizenzObjekt
     * @throws RuntimeException bei schweren Fehlern.
     */
    public SwingLicenseInfo createLicenseInfo( String pnl ) throws RuntimeException;

    /**
     * @return Die Fehlermeldung, wenn die Lizenz ungueltig ist.
     */
    public String getErrorMessage();

    /**
     * @return Die Information wer die Lizenz besitzt
     */
    public String getLicensee();

    /**
     * @return Die gesamt Lizenzinformation
     */
    public String getLicenseText();

    /**
     * Zeigt eine Fehlermeldung an
     * 
     * @param dialogParent die Elternkomponente des Dialogs
     * @param throwable der anzuzeigende Fehler
     */
    public void showError( Component dialogParent, Throwable throwable );
}
