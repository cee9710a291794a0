package com.garsatro.apdk.models;

import com.google.gson.annotations.SerializedName;

/**
 * mSuccess is boxed, so a response without "success" leaves it null rather than false.
 */
public class GCMRegistrationResponse {

    // Whether the push registration was successful or not.
    @SerializedName("success")
    private Boolean mSuccess;
}
