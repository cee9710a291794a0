package com.garsatro.apdk.models;

import com.google.gson.annotations.SerializedName;

/**
 * The login answer: the account that the email and password belong to.
 */
public class AuthenticationResponse {

    @SerializedName("account")
    private String mAccountId;

    public String getAccountId() {
        return mAccountId;
    }
}
