/*
 * Lets code outside this package build an ApiRequest, whose constructor is package-private.
 */
package com.beldedor.playablead.request;

import com.beldedor.playablead.net.Callbacks;

public class ApiRequestFactory {

    public static ApiRequest create(Callbacks.SuccessListener ok, Callbacks.ErrorListener error) {
        return new ApiRequest(ok, error);
    }
}
