// Stand-in for the Fast Android Networking library (com.androidnetworking), under the obfuscated
// names the account app's AndroidNetworkingAPI imports; the library is not served.
// e: the request priority.
package com.androidnetworking.b;

public enum e {
  LOW, MEDIUM, HIGH, IMMEDIATE
}
