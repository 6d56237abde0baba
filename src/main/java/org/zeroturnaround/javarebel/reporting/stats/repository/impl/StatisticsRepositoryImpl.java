/*
 * Holds all statistics in memory, loaded once from the binary file in the constructor and written
 * back whole by commit. After the format version come a count and name-value pairs for the common
 * fields, then a count of days, each with its id, its counted fields and its counted string
 * properties. Fields absent from memory read as 0 or the given default. The accessors of the maps
 * are synchronized on the instance, and the file's last-modified time and length are remembered
 * after each load or write so that outside changes can be detected.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.reporting.stats.repository.CommonFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.DailyFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository;

/**
 * Statistics kept in one binary file (stats.bin): a format version, the common fields, then per
 * day its id, its fields and its properties. Fields are stored by name. The whole file is read on
 * creation and rewritten on commit.
 */
public class StatisticsRepositoryImpl implements StatisticsRepository {

  private static final Logger log = LoggerFactory.getLogger(StatisticsRepositoryImpl.class);
  /**
   * First int of the file; read rejects any other value, so a change of layout needs a new value
   * here.
   */
  private static final int VERSION = 1;

  private final File file;
  private final Map<CommonFieldId, Long> common = new EnumMap<CommonFieldId, Long>(CommonFieldId.class);
  /**
   * TreeMap keeps days ordered by id, so commit writes them in ascending order.
   */
  private final Map<Long, Day> days = new TreeMap<Long, Day>();
  private long loadTimeInMillis;
  private long loadedModified;
  /**
   * Together with loadedModified, the file state seen at the last read or write, compared by
   * hasUnLoadedChanges.
   */
  private long loadedLength;

  private static class Day {
    final Map<DailyFieldId, Long> fields = new EnumMap<DailyFieldId, Long>(DailyFieldId.class);
    /**
     * Concurrent because getDailyProperties hands this map out live, and callers change it outside
     * this object's lock.
     */
    final Map<String, String> properties = new ConcurrentHashMap<String, String>();
  }

  public StatisticsRepositoryImpl(File file) {
    this.file = file;
    long start = System.currentTimeMillis();
    // No file means an empty repository; a bad version, an unknown field name or a truncated file
    // stops reading, keeping whatever was read before the failure.
    if (file.isFile()) {
      try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
        read(in);
      } catch (IOException | IllegalArgumentException e) {
        log.warn("Could not read statistics from " + file, e);
      }
    }
    // Runs even without a file; File reports 0 for both values then, so a file created later
    // counts as changed.
    rememberFileState();
    loadTimeInMillis = System.currentTimeMillis() - start;
  }

  private void read(DataInputStream in) throws IOException {
    if (in.readInt() != VERSION) {
      throw new IOException("Unknown statistics format");
    }
    for (int i = in.readInt(); i > 0; i--) {
      common.put(CommonFieldId.valueOf(in.readUTF()), in.readLong());
    }
    for (int i = in.readInt(); i > 0; i--) {
      Day day = day(in.readLong());
      for (int j = in.readInt(); j > 0; j--) {
        day.fields.put(DailyFieldId.valueOf(in.readUTF()), in.readLong());
      }
      for (int j = in.readInt(); j > 0; j--) {
        day.properties.put(in.readUTF(), in.readUTF());
      }
    }
  }

  private Day day(long dayId) {
    Day day = days.get(dayId);
    if (day == null) {
      day = new Day();
      days.put(dayId, day);
    }
    return day;
  }

  private void rememberFileState() {
    loadedModified = file.lastModified();
    loadedLength = file.length();
  }

  /**
   * @return whether the file was changed on disk, e.g. by another process, since it was read or
   *         written here
   */
  public synchronized boolean hasUnLoadedChanges() {
    return file.lastModified() != loadedModified || file.length() != loadedLength;
  }

  @Override
  public synchronized long getDailyField(long dayId, DailyFieldId field, long def) {
    Day day = days.get(dayId);
    Long value = day == null ? null : day.fields.get(field);
    return value == null ? def : value;
  }

  @Override
  public long getDailyField(long dayId, DailyFieldId field) {
    return getDailyField(dayId, field, 0);
  }

  @Override
  public synchronized void setDailyField(long dayId, DailyFieldId field, long value) {
    day(dayId).fields.put(field, value);
  }

  @Override
  public synchronized void incrementDailyField(long dayId, DailyFieldId field, long delta) {
    // Read and write happen under one lock, so concurrent increments are not lost; an absent field
    // starts from 0, e.g. absent plus 1 stores 1.
    setDailyField(dayId, field, getDailyField(dayId, field) + delta);
  }

  @Override
  public synchronized long getCommonField(CommonFieldId field) {
    Long value = common.get(field);
    return value == null ? 0 : value;
  }

  @Override
  public synchronized void setCommonField(CommonFieldId field, long value) {
    common.put(field, value);
  }

  @Override
  public synchronized void incrementCommonField(CommonFieldId field, long delta) {
    setCommonField(field, getCommonField(field) + delta);
  }

  @Override
  public synchronized Map<String, String> getDailyProperties(long dayId) {
    // Creates an empty day when it is absent, which is why isDailyInfoExists checks for content
    // rather than presence.
    return day(dayId).properties;
  }

  @Override
  public synchronized boolean isDailyInfoExists(long dayId) {
    Day day = days.get(dayId);
    return day != null && !(day.fields.isEmpty() && day.properties.isEmpty());
  }

  @Override
  public long getLoadTimeInMillis() {
    return loadTimeInMillis;
  }

  @Override
  public synchronized void commit() {
    file.getParentFile().mkdirs();
    // Writes to a side file first, so a failed write leaves the previous file intact.
    File tmp = new File(file.getPath() + ".tmp");
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
      out.writeInt(VERSION);
      out.writeInt(common.size());
      for (Map.Entry<CommonFieldId, Long> e : common.entrySet()) {
        out.writeUTF(e.getKey().name());
        out.writeLong(e.getValue());
      }
      out.writeInt(days.size());
      for (Map.Entry<Long, Day> e : days.entrySet()) {
        out.writeLong(e.getKey());
        Day day = e.getValue();
        out.writeInt(day.fields.size());
        for (Map.Entry<DailyFieldId, Long> f : day.fields.entrySet()) {
          out.writeUTF(f.getKey().name());
          out.writeLong(f.getValue());
        }
        // Copying the concurrent map gives a fixed snapshot, so the count written matches the
        // entries written, and it sorts the properties by key.
        Map<String, String> properties = new TreeMap<String, String>(day.properties);
        out.writeInt(properties.size());
        for (Map.Entry<String, String> p : properties.entrySet()) {
          out.writeUTF(p.getKey());
          out.writeUTF(p.getValue());
        }
      }
    } catch (IOException e) {
      log.warn("Could not write statistics to " + file, e);
      // On a write failure, including a string over the 65535-byte limit of writeUTF, the file and
      // the remembered state stay as before.
      return;
    }
    // renameTo can fail when the target exists on some platforms, so the target is deleted and the
    // rename is tried once more.
    if (!tmp.renameTo(file) && !(file.delete() && tmp.renameTo(file))) {
      log.warn("Could not replace " + file);
    }
    rememberFileState();
  }
}
