// Stand-in for the Fast Android Networking library (com.androidnetworking), obfuscated names.
// q: upload progress listener.
package com.androidnetworking.f;

public interface q {
  void onProgress(long bytesUploaded, long totalBytes);
}
