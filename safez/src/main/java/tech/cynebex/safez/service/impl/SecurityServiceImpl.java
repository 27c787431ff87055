/*
 * Implements the filter's three steps on top of CryptxService and Gson. The token header is
 * decrypted as a VALUE and mapped onto SafezArgs. The raw body is read into a string and decrypted
 * in the named mode. The captured response body is encrypted in the same mode, unless it is an
 * error status not listed for encryption.
 */
package tech.cynebex.safez.service.impl;

import static tech.cynebex.safez.constants.ApplicationConstants.X_SZ_TOKEN;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import tech.cynebex.safez.config.CryptoType;
import tech.cynebex.safez.exception.SafezException;
import tech.cynebex.safez.model.SafezArgs;
import tech.cynebex.safez.service.CryptxService;
import tech.cynebex.safez.service.SecurityService;
import tech.cynebex.safez.wrapper.ResponseWrapper;

@Service
public class SecurityServiceImpl implements SecurityService {

    private final Gson gson;
    private final CryptxService cryptxService;

    @Autowired
    public SecurityServiceImpl(Gson gson,
                               CryptxService cryptxService) {
        this.gson = gson;
        this.cryptxService = cryptxService;
    }

    @Override
    public Object decryptRequest(HttpServletRequest request, CryptoType cryptoType) throws SafezException, IOException {
        String requestBody = readRequestBody(request);
        return cryptxService.decrypt(requestBody, cryptoType);
    }

    @Override
    public byte[] encryptResponseBody(ResponseWrapper responseWrapper, SafezArgs safezArgs) throws SafezException {
        String responseBody = new String(responseWrapper.getDataStream(), StandardCharsets.UTF_8);
        var status = HttpStatus.resolve(responseWrapper.getStatus());
        // Error statuses (4xx and 5xx) pass through unencrypted unless listed. With codes [500], a
        // 404 body is returned raw while a 500 body is encrypted. A status that HttpStatus cannot
        // resolve is encrypted.
        if (status != null && status.isError() && !safezArgs.getEncryptErrorCodes().contains(responseWrapper.getStatus())) {
            return responseWrapper.getDataStream();
        }
        Object result = cryptxService.encrypt(responseBody, safezArgs.getEncryptionType());
        // FULL yields a DataModel, written as Gson JSON such as {"encryptedData":"..."}; the other
        // modes yield a string, written as UTF-8.
        return safezArgs.getEncryptionType() == CryptoType.FULL ? restResponseBytes(result) : result.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public SafezArgs getDecryptedHeader(HttpServletRequest request) throws SafezException {
        String customHeader = request.getHeader(X_SZ_TOKEN);
        // A missing or empty header turns crypto off for the request.
        if (!StringUtils.hasLength(customHeader)) {
            return new SafezArgs("none", List.of());
        }
        // The token goes through the type-prefix step, so plaintext such as
        // json:{"cryptoType":"field","encryptErrorCodes":[500]} leaves the JSON object that Gson
        // maps onto SafezArgs.
        String decrypted = cryptxService.decrypt(customHeader, CryptoType.VALUE);
        return gson.fromJson(decrypted, SafezArgs.class);
    }

    private String readRequestBody(HttpServletRequest request) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8))) {
            // Reads the body as UTF-8 in 128-char chunks until the end of the stream; after this
            // the stream is used up.
            char[] charBuffer = new char[128];
            int bytesRead;
            while ((bytesRead = bufferedReader.read(charBuffer)) != -1) {
                stringBuilder.append(charBuffer, 0, bytesRead);
            }
        }
        return stringBuilder.toString();
    }

    private byte[] restResponseBytes(Object response) {
        String serialized = gson.toJson(response);
        return serialized.getBytes(StandardCharsets.UTF_8);
    }

}
