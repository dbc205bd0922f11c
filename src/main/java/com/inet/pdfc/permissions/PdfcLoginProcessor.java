/*
 * Provides a fixed login identity for API use. Each getter returns a constant: source "master", ID
 * "Master" and the administrator account type. No role is ever granted, so it keeps no per-user
 * state.
 */
package com.inet.pdfc.permissions;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.usersandgroups.api.user.UserAccountType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A basic login Processor for the api usage
 */
@InternalApi
public class PdfcLoginProcessor extends LoginProcessor {

    /**
     * Create a new instance of this LoginProcessor
     */
    public PdfcLoginProcessor() {
        super( null );
    }

    @Nonnull
    @Override
    public String getLoginSource() {
        return "master";
    }

    @Nullable
    @Override
    public String getLoginID() {
        return "Master";
    }

    @Override
    public boolean supportsRoles() {
        return false;
    }

    @Override
    public boolean isWebUserInRole( String name ) {
        // Returns false for any role name, which matches supportsRoles reporting no role support.
        return false;
    }

    @Override
    public UserAccountType getUserAccountType() {
        return UserAccountType.Administrator;
    }

}
