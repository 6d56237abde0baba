/*
 * Builds a ZIP archive in memory from the given files and returns its bytes. Each file becomes one
 * deflated entry at best compression, and copying stops early if the thread is interrupted or the
 * cancel provider reports cancellation.
 */
package org.zeroturnaround.jrebel.ide.common.support;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class Zipper {

  private static final int FILE_BUFFER_SIZE = 65535;
  private static final int MAX_OUT_BUFFER_SIZE = 16777216;

  private final File[] files;

  private final CancelFlagProvider cancelProvider;

  public Zipper(@NotNull CancelFlagProvider cancelFlagProvider, @NotNull File[] files) {
    this.files = files;
    this.cancelProvider = cancelFlagProvider;
  }

  @Nullable
  public byte[] pack() throws IOException {
    byte[] fileBuffer = new byte[FILE_BUFFER_SIZE];

    // Summing the file sizes only sizes the output buffer.
    int totalLength = 0;
    for (File f : files) {
      if (!f.isFile()) {
        throw new IOException("Can't find file : " + f);
      }
      //noinspection NumericCastThatLosesPrecision
      totalLength += f.length();
    }
    // Capacity is clamped: 1000 bytes in total gives 65535, and 100 MB gives 16777216. The stream
    // still grows past this if needed.
    ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.min(Math.max(FILE_BUFFER_SIZE, totalLength), MAX_OUT_BUFFER_SIZE));

    ZipOutputStream zipOut = new ZipOutputStream(baos);
    zipOut.setMethod(ZipOutputStream.DEFLATED);
    zipOut.setLevel(Deflater.BEST_COMPRESSION);

    for (File file : files) {
      // Only the bare name is used, so two files with the same name in different folders make
      // duplicate entries, which ZipOutputStream rejects.
      ZipEntry entry = new ZipEntry(file.getName());
      zipOut.putNextEntry(entry);

      InputStream fis = new BufferedInputStream(new FileInputStream(file), FILE_BUFFER_SIZE);
      try {
        int len;
        while ((len = fis.read(fileBuffer)) > 0) {
          Thread currentThread = Thread.currentThread();
          // Checked after each read, so on cancel the current entry is cut short and each later
          // entry stays empty.
          if (currentThread.isInterrupted() || cancelProvider.isCancelled())
            break;
          zipOut.write(fileBuffer, 0, len);
        }
      }
      finally {
        IOUtils.closeQuietly(fis);
      }

      zipOut.closeEntry();
    }

    // Closing writes the archive's central directory, so the bytes must be taken after this.
    zipOut.close();


    return baos.toByteArray();
  }
}
