/*
 * Logging methods whose bodies are empty, so every tag and message passed in is discarded.
 */
package com.zaltator.android.appstore.utils;

public class LogStub
{
  public static void logWarn(String message)
  {
  }

  public static void logWarn(String TAG, String message)
  {
  }

  public static void logInfo(String message)
  {
  }

  public static void logInfo(String TAG, String message)
  {
  }
}
