/*
 * File helpers for deleting single files, whole trees or APKs, creating directory chains,
 * measuring directory size and checking existence. Tree deletion recurses depth first and stops at
 * the first failure; clearDirectory empties a directory but keeps it. createFile builds missing
 * parents with mode 493, octal 0755, one level at a time through FilePermissions.
 */
package com.zaltator.android.appstore.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Stack;

public class FileUtils
{
  public static boolean deleteFile(String fileName)
  {
    if ((fileName == null) || (fileName.length() == 0)) {
      return false;
    }
    File f = new File(fileName);
    // Directories and missing paths return false.
    if ((f.isFile()) && (f.exists())) {
      return f.delete();
    }
    return false;
  }

  public static boolean deleteDirectory(String directoryPath)
  {
    if (!directoryPath.endsWith(File.separator)) {
      directoryPath = directoryPath + File.separator;
    }
    File dirFile = new File(directoryPath);
    if ((!dirFile.exists()) || (!dirFile.isDirectory())) {
      return false;
    }
    // Stays true while each deletion succeeds, so an empty directory reaches the final delete.
    boolean hasException = true;
    File[] files = dirFile.listFiles();
    for (int i = 0; i < files.length; i++) {
      if (files[i].isFile()) {
        hasException = deleteFile(files[i].getAbsolutePath());
        if (!hasException) {
          break;
        }
      } else {
        hasException = deleteDirectory(files[i].getAbsolutePath());
        if (!hasException) {
          break;
        }
      }
    }
    if (!hasException) {
      return false;
    }
    // The directory itself goes only after its contents, since a non-empty directory cannot be
    // removed.
    return dirFile.delete();
  }

  public static boolean clearDirectory(String strDirectory)
  {
    if (!strDirectory.endsWith(File.separator)) {
      strDirectory = strDirectory + File.separator;
    }
    File dirFile = new File(strDirectory);
    if ((!dirFile.exists()) || (!dirFile.isDirectory())) {
      return false;
    }
    boolean flag = true;
    File[] files = dirFile.listFiles();
    for (int i = 0; i < files.length; i++) {
      if (files[i].isFile()) {
        flag = deleteFile(files[i].getAbsolutePath());
        if (!flag) {
          break;
        }
      } else {
        flag = deleteDirectory(files[i].getAbsolutePath());
        if (!flag) {
          break;
        }
      }
    }
    if (!flag) {
      return false;
    }
    // Returns true for an already empty directory; the directory itself remains.
    return true;
  }

  /**
   * Creates the parent first, recursing upward when that fails, e.g. for /a/b/c with only /a
   * present, /a/b is made, then /a/b/c. A path with no parent makes new File(null) throw, giving
   * false.
   */
  public static boolean mkdirs(String strDir)
  {
    try
    {
      File file = new File(strDir);
      if (file.exists()) {
        return true;
      }
      String parentStr = file.getParent();
      File parentFile = new File(parentStr);
      boolean success;
      if (parentFile.exists()) {
        success = file.mkdir();
        return success;
      }
      success = parentFile.mkdir();
      if (success) {
        return file.mkdir();
      }

      success = mkdirs(parentStr);
      if (success) {
        return file.mkdir();
      }
    } catch (Exception e) {
    }
    return false;
  }

  public static boolean createFile(File file)
          throws IOException
  {
    File parent = file.getParentFile();
    if ((parent != null) && (!parent.exists()))
    {
      // The result is ignored; if the parents could not be made, createNewFile throws IOException.
      mkdirsWithMode(parent, 493);
    }
    try
    {
      // Returns false when the file already exists.
      return file.createNewFile();
    }
    catch (IOException e)
    {
      throw e;
    }
  }

  private static boolean mkdirsWithMode(File dir, int mode)
  {
    boolean result = false;
    try {
      Stack<File> stack = new Stack<File>();
      File path = dir;

      // Missing ancestors are pushed child first, so popping creates the outermost first; creation
      // stops at the first failure.
      while ((path != null) && (!path.exists())) {
        stack.push(path);
        path = path.getParentFile();
      }
      result = true;
      while ((stack.size() > 0) && ((result = mkdirWithMode(stack.pop(), mode))))
        continue;
    }
    catch (Exception e)
    {
      Log.e("FileUtil", "FileUtil", e);
      result = false;
    }

    return result;
  }

  private static boolean mkdirWithMode(File dir, int mode)
  {
    boolean result = dir.mkdir();
    // The permission call's result is ignored; only the mkdir result counts.
    FilePermissions.setFilePermissions(dir.getPath(), mode, -1, -1);
    return result;
  }

  public static long deleteApkFiles(String path)
  {
    File allApks = new File(path);
    // Only .apk entries directly in path; subdirectories are not searched.
    File[] apks = allApks.listFiles(new FilenameFilter()
    {
      public boolean accept(File dir, String filename)
      {
        return filename.endsWith(".apk");
      }
    });
    long totalSize = 0L;
    if (apks != null)
    {
      for (File f : apks)
      {
        // Sizes are summed before deletion and count whether or not delete succeeds; a path that
        // is not a readable directory returns 0.
        totalSize += f.length();
        f.delete();
      }
      return totalSize;
    }
    return 0L;
  }

  /**
   * Recurses into subdirectories; if listing fails, the exception is caught and that call returns
   * what it summed so far, 0 for a plain file.
   */
  public static long getDirSize(File dir) {
    long size = 0L;
    try {
      File[] files = dir.listFiles();
      for (int i = 0; i < files.length; i++) {
        if (files[i].isDirectory())
          size += getDirSize(files[i]);
        else
          size += files[i].length();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return size;
  }

  public static boolean fileExists(String strFile)
  {
    try
    {
      // Null or empty paths and any throwable give false.
      return (!TextUtils.isEmpty(strFile)) && (new File(strFile).exists()); } catch (Throwable ex) {
    }
    return false;
  }
}
