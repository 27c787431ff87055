/*
 * Sits in front of every request and applies the encryption mode named in an encrypted request
 * header. The mode comes from SecurityService. With no mode, the exchange passes through
 * untouched. Otherwise the body is decrypted, the chain runs against a wrapped request and
 * response, and the response written through the wrapper is encrypted and then written to the real
 * response.
 */
package tech.cynebex.safez.filter;

import static tech.cynebex.safez.constants.ApplicationConstants.X_SZ_TOKEN;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.annotation.Order;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

import tech.cynebex.safez.config.CryptoType;
import tech.cynebex.safez.exception.SafezException;
import tech.cynebex.safez.model.SafezArgs;
import tech.cynebex.safez.service.SecurityService;
import tech.cynebex.safez.wrapper.RequestWrapper;
import tech.cynebex.safez.wrapper.ResponseWrapper;

@Order(1)
@Component
public class CryptoFilter extends OncePerRequestFilter {

    private final SecurityService securityService;

    public CryptoFilter(SecurityService securityService) {
        this.securityService = securityService;
    }

    @Override
    protected void doFilterInternal(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response,
                                    @NonNull FilterChain filterChain) throws ServletException {
        try {
            SafezArgs safezArgs = securityService.getDecryptedHeader(request);
            // An absent or empty token header yields NONE. An unrecognised mode name throws
            // IllegalArgumentException from CryptoType, which this filter does not catch.
            if (safezArgs.getEncryptionType().equals(CryptoType.NONE)) {
                filterChain.doFilter(request, response);
                return;
            }

            // Reading the body consumes the input stream, so downstream code must get the
            // decrypted body through the wrapper, not from the original request.
            Object modifiedRequestBody = securityService.decryptRequest(request, safezArgs.getEncryptionType());
            HttpServletRequestWrapper requestWrapper = new RequestWrapper(request, modifiedRequestBody);
            ResponseWrapper responseWrapper = new ResponseWrapper(response);
            filterChain.doFilter(requestWrapper, responseWrapper);

            byte[] responseToSend = securityService.encryptResponseBody(responseWrapper, safezArgs);
            // The incoming token is echoed unchanged in the response header.
            response.setHeader(X_SZ_TOKEN, request.getHeader(X_SZ_TOKEN));
            response.setContentType(responseWrapper.getContentType());
            response.setContentLength(responseToSend.length);
            response.getOutputStream().write(responseToSend);
            response.getOutputStream().flush();
            response.getOutputStream().close();
        } catch (IOException | SafezException e) {
            // Both failure types are rethrown as ServletException, with the original as the cause.
            throw new ServletException(e.getMessage(), e);
        }
    }
}
