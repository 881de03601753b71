/*
 * Downloads the first media file of a VAST document into the app cache directory and returns the
 * local File, or null on any failure. An existing file is reused when its size equals the reported
 * content length. When free space is below 1.2 times that length, the whole cache directory is
 * flushed. Paths that resolve outside the cache directory are refused.
 */
package com.zalvotix.ads;

import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

class VideoCache {

  private static VideoCache instance;

  static VideoCache getInstance() {
    // Created lazily on the first call.
    if (instance == null)
      instance = new VideoCache();
    return instance;
  }

  void deleteFilesInDir(File path) {
    File[] files = path.listFiles();
    for (File file : files) {
      if (file.isDirectory()) {
        // Subdirectories are emptied first because File.delete does not remove a directory that
        // still has contents.
        deleteFilesInDir(file);
      }
      file.delete();
    }
  }

  /**
   * Clears everything under the cache directory, not only cached videos.
   */
  void flushCache() {
    if (AdManager.getInstance().getCacheDir() != null) 
      deleteFilesInDir(AdManager.getInstance().getCacheDir());
  }

  File cacheVideo(VASTDocument vastDocument) {
    if (AdManager.getInstance().getCacheDir() == null) {
      AdLog.w("Cannot cache video - no cache directory");
      return null;
    }
    if (vastDocument.getInline() == null || vastDocument.getInline().getLinear() == null
        || vastDocument.getInline().getLinear().getMediaFiles().size() <= 0) {
      return null;
    }

    // Only the first media file is used; no choice is made among the others.
    VASTMediaFile mediaFile = vastDocument.getInline().getLinear().getMediaFiles().get(0);

    URLConnection connection = null;
    try {
      URL url = new URL(mediaFile.getUrl());
      connection = url.openConnection();
      connection.connect();
      long length = connection.getContentLength();

      // URL.getFile includes the query, and the URL is read after connect, so a followed redirect
      // gives the final path; for example, /v/a.mp4?x=1 becomes cache/v/a.mp4?x=1.
      File file = new File(AdManager.getInstance().getCacheDir(), connection.getURL().getFile());

      // Canonical paths resolve ".." segments, so a path such as /../../files/x is rejected here.
      if (!isInsideDir(AdManager.getInstance().getCacheDir(), file)) {
        AdLog.w("Cannot cache video - file path is outside of the cache directory");
        return null;
      }

      // Freshness is judged by size alone, so a file at the same path with the same length is
      // reused.
      if (file.exists() && file.length() == length) {
        return file;
      }

      if (!isEnoughFreeSpaceForCaching(length)) {
        AdLog.w("There is not enough space available at the cache drive, flushing cache");
        flushCache();
        if (!isEnoughFreeSpaceForCaching(length)) {
          AdLog.w("There is not enough space available after flushing cache, cannot cache file");
          return null;
        }
      }

      if (file.getParentFile() != null) {
        file.getParentFile().mkdirs();
      }

      InputStream input = connection.getInputStream();
      FileOutputStream out = new FileOutputStream(file);
      try {
        int bytesRead = 0;
        byte buffer[] = new byte[1024];
        while ((bytesRead = input.read(buffer)) != -1) {
          out.write(buffer, 0, bytesRead);
        }
      } catch (Exception e) {
        // Rethrown so the outer catch logs it and returns null, after the finally block has closed
        // both streams.
        throw e;
      } finally {
        try {
          out.close();
        } catch (Exception ignore) {
        }
        try {
          input.close();
        } catch (Exception ignore) {
        }
      }

      AdLog.v("Video with url " + connection.getURL().toString() 
          + " was cached to " + file.getAbsolutePath());

      return file;
    } catch (Exception e) {
      AdLog.e("Failed to cache video - ", e);
      return null;
    } finally {
      // Releases the connection on every path, the early returns included.
      if (connection instanceof HttpURLConnection)
        ((HttpURLConnection) connection).disconnect();
    }
  }

  private static boolean isInsideDir(File dir, File file) throws IOException {
    String base = dir.getCanonicalPath();
    // The trailing separator keeps a sibling such as "cache2" from matching the prefix "cache".
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return file.getCanonicalPath().startsWith(prefix);
  }

  boolean isEnoughFreeSpaceForCaching(long length) {
    StatFs stat = new StatFs(AdManager.getInstance().getCacheDir().getAbsolutePath());
    // The cast to long comes before the multiply, so large volumes do not overflow int.
    long available = (long)stat.getFreeBlocks() * stat.getBlockSize();
    // Requires a 20% margin; for example, a 10 MB file needs at least 12 MB free.
    return available >= 1.2f * length;
  }

}
