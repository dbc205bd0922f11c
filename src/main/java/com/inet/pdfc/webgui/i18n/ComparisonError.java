package com.inet.pdfc.webgui.i18n;

import com.inet.error.ErrorCode;

/**
 * Error codes of the comparison web UI, each with the key of its message.
 */
public enum ComparisonError implements ErrorCode
{
    /**
     * The number is what ComparisonException reports through getErrorCode; numbers are kept
     * unique, and not every constant follows declaration order (comparisonHasNoResult is 103114).
     */
    comparisonIDinvalid( 103100, "guid.error" ),
    comparisonIDnotFound( 103101, "guid.notfound" ),
    comparisonHasNoResult( 103114, "guid.noresult" ),

    // File Upload
    fileUpload( 103102, "fileerror.upload" ),
    fileUploadQuotyExceeded( 103103, "quotaerror.upload" ),

    // Profile access
    profileAccess( 103104, "cleanupprofile.error" ),
    noDefaultProfile( 103105, "deleteconfig.nodefault" ),
    cannotRemoveProfile( 103106, "deleteconfig.error" ),
    cannotRenameProfile( 103107, "rename.error" ),
    cannotDuplicateProfile( 103108, "duplicateconfig.error" ),
    executeQuoataExceeded( 103109, "quotaerror.execute" ),
    importProfileError( 103110, "importconfig.error" ),
    importProfileErrorWithCause( 103111, "importconfig.cause.error" ),
    profilePublishDenied( 103112, "publishconfig.denied" ),
    profilePublishError( 103113, "publishconfig.error" ),
    importProfileErrorNotFound( 103116, "importconfig.notfound" ),

    // Drive access
    driveWriteProtected( 103117, "drive.writeprotected" ),
    driveFolderOverwrite( 103118, "drive.folderoverwrite" ),

    // Errors from Report-Module
    reportError( 103115, "report.error" ),
    /**
     * The lone semicolon ends the constant list, so new constants can be added above it without
     * touching the last one.
     */
    ;

    /**
     * Set once in the constructor, like messageKey.
     */
    private int errorCodeNumber;

    private String messageKey;

    /**
     * Create a new error code.
     *
     * @param errorCodeNumber the error code number.
     * @param messageKey the message key.
     */
    private ComparisonError( int errorCodeNumber, String messageKey )
    {
        this.errorCodeNumber = errorCodeNumber;
        this.messageKey = messageKey;
    }

    @Override
    public int getErrorCodeNumber()
    {
        return errorCodeNumber;
    }

    /**
     * Returns the key of the message for this error.
     *
     * @return the message key.
     */
    public String getMessageKey()
    {
        return messageKey;
    }

}
