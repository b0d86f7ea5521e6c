/*
 * Carries a command result either as raw response text with error code 0, or as an error code with
 * optional key-value params. Each setter clears the other form. toString returns the raw text when
 * present, otherwise the map from toMap.
 */
package transfer.queue;

import java.util.HashMap;

public class HttpResponse2 {
    private String rawResponse;
    public int errorCode;
    private Object[] params;
    public boolean logEnabled = true;

    /**
     * Shares the params array instead of copying it, and logEnabled keeps its default of true.
     */
    public HttpResponse2(HttpResponse2 response) {
        this.errorCode = response.errorCode;
        this.params = response.params;
        this.rawResponse = response.rawResponse;
    }

    public HttpResponse2(String response) {
        setRawResponse(response);
    }

    public HttpResponse2(int errorCode, Object... params) {
        setErrorAndParams(errorCode, params);
    }

    public void setNetworkError() {
        this.errorCode = -6;
        this.rawResponse = null;
    }

    protected void setErrorAndParams(int errorCode, Object... params) {
        this.errorCode = errorCode;
        this.params = params;
        this.rawResponse = null;
    }

    protected void setRawResponse(String response) {
        this.errorCode = 0;
        this.params = null;
        this.rawResponse = response;
    }

    public byte[] getRawBytes() {
        // Uses the platform default charset, and returns an empty array when there is no raw text.
        return rawResponse != null ? rawResponse.getBytes() : new byte[0];
    }

    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = buildParamMap(errorCode, params);
        // The raw text appears under "param" only when no params were set.
        if (params == null && rawResponse != null) {
            map.put("param", rawResponse);
        }
        return map;
    }

    /**
     * params alternate key and value: (-5, "path", "a") gives {errorCode=-5, path=a}. An odd count
     * or a null key throws IllegalArgumentException, and a non-String key fails the cast.
     */
    public static HashMap<String, Object> buildParamMap(int errorCode, Object... params) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("errorCode", errorCode);
        if (params != null) {
            String key = null;
            if (params.length % 2 != 0)
                throw new IllegalArgumentException("Odd number of arguments");
            for (int i = 0; i < params.length; i++) {
                Object arg = params[i];
                switch (i % 2) {
                    case 0:
                        if (arg != null) {
                            key = (String) arg;
                            break;
                        }
                        throw new IllegalArgumentException("Null key value");
                    case 1:
                        map.put(key, arg);
                        break;
                }
            }
        }
        return map;
    }

    @Override
    public String toString() {
        return rawResponse != null ? rawResponse : (toMap().toString());
    }
}
