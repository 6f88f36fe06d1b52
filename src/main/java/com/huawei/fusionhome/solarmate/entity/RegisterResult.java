/*
 * Carries the outcome of one RegisterRequest: a status, the raw bytes sent and received, and a
 * response code and length, all filled in by whoever runs the request. The byte-array getters
 * return copies, but the setters store the caller's arrays.
 */
package com.huawei.fusionhome.solarmate.entity;

import java.util.Arrays;

public class RegisterResult {
    /**
     * Package-private, so classes in this package can read or replace it without the getter.
     */
    RegisterRequest request;
    /**
     * 0 until setStatus is called.
     */
    private int status = 0;
    private byte[] requestBytes;
    private byte[] responseBytes;
    private int responseCode;
    private int responseLength;

    public RegisterResult(RegisterRequest request) {
        this.request = request;
    }

    public RegisterRequest getRequest() {
        return request;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setRequestBytes(byte[] requestBytes) {
        this.requestBytes = requestBytes;
    }

    /**
     * Returns a copy or null; the response getter below does the same.
     */
    public byte[] getRequestBytes() {
        return requestBytes == null ?
                null : Arrays.copyOfRange(requestBytes, 0, requestBytes.length);
    }

    public void setResponseBytes(byte[] responseBytes) {
        this.responseBytes = responseBytes;
    }

    public byte[] getResponseBytes() {
        return responseBytes == null ?
                null : Arrays.copyOfRange(responseBytes, 0, responseBytes.length);
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseLength(int responseLength) {
        this.responseLength = responseLength;
    }

    public int getResponseLength() {
        return responseLength;
    }
}
