/*
 * Request-level crypto steps, which the filter calls in order: read the token header, decrypt the
 * request body, then encrypt the captured response body.
 */
package tech.cynebex.safez.service;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import tech.cynebex.safez.config.CryptoType;
import tech.cynebex.safez.exception.SafezException;
import tech.cynebex.safez.model.SafezArgs;
import tech.cynebex.safez.wrapper.ResponseWrapper;

public interface SecurityService {

    Object decryptRequest(HttpServletRequest request, CryptoType cryptoType) throws SafezException, IOException;

    /**
     * Returns the exact bytes to write to the client.
     */
    byte[] encryptResponseBody(ResponseWrapper responseWrapper, SafezArgs safezArgs) throws SafezException;

    SafezArgs getDecryptedHeader(HttpServletRequest request) throws SafezException;

}
