package tech.cynebex.safez.wrapper;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.util.ContentCachingResponseWrapper;

/**
 * Keeps what the controller writes, so that only the encrypted body reaches the real response.
 */
public class ResponseWrapper extends ContentCachingResponseWrapper {

    public ResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    public byte[] getDataStream() {
        return getContentAsByteArray();
    }
}
