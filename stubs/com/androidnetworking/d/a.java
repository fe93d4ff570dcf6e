// Stand-in for the Fast Android Networking library (com.androidnetworking), obfuscated names.
// a: the error handed to a request listener (HTTP status and body, or the failure's cause).
package com.androidnetworking.d;

public class a extends Exception {

  private final int errorCode;
  private final String errorBody;

  public a(int errorCode, String errorBody, Throwable cause) {
    super(cause);
    this.errorCode = errorCode;
    this.errorBody = errorBody;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public String getErrorBody() {
    return errorBody;
  }

  @Override
  public String toString() {
    return "ANError{errorCode=" + errorCode + ", errorBody=" + errorBody
        + (getCause() != null ? ", cause=" + getCause() : "") + "}";
  }
}
