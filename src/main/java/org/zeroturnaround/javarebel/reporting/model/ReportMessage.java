/*
 * Builds the property maps that a report message sends. Each subclass implements loadValues to
 * assemble a ValueCollection of keyed values, plus sets of keys that belong only to the track
 * output or only to the identify output. The base class loads that collection on first access and
 * caches it. getProperties, getTrackProperties and getIdentifyProperties all read this one cached
 * collection, and the last two filter out the other side's exclusive keys. Static helpers supply
 * UTC timestamps, blank checks and JVM/OS values that subclasses merge into their own collections,
 * and two license helpers map license info to the reported type and source strings.
 */
package org.zeroturnaround.javarebel.reporting.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.JVMName;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.StatisticsNormalizationUtil;

public abstract class ReportMessage {

  private final MessageType type;
  protected final Licensing.SDKLicenseInfo info;
  protected final UserMetadata userMetadata;
  protected final JRebelMetadata jRebelMetadata;

  protected ReportMessage(MessageType type, Licensing.SDKLicenseInfo info, UserMetadata udm,
      JRebelMetadata rbm) {
    this.info = info;
    this.type = type;
    this.userMetadata = udm;
    this.jRebelMetadata = rbm;
  }

  public UserMetadata getUserMetadata() {
    return userMetadata;
  }

  public JRebelMetadata getjRebelMetadata() {
    return jRebelMetadata;
  }

  public final MessageType getType() {
    return type;
  }

  /**
   * ID for the report, the license GUID unless overridden.
   */
  public String getId() {
    return info.getGuid();
  }

  protected abstract ValueCollection loadValues();

  public Licensing.SDKLicenseInfo getLicenseInfo() {
    return info;
  }

  /**
   * Set by the first getLoadedValues call and reused afterwards. The null check is not
   * synchronized, so concurrent first calls may each run loadValues, and the last assignment wins;
   * volatile only makes the assigned reference visible to other threads.
   */
  private volatile ValueCollection valueCollection;

  private ValueCollection getLoadedValues() {
    if (valueCollection == null) {
      valueCollection = loadValues();
    }
    return valueCollection;
  }

  /**
   * Get all properties for this message. Same as {@link #getTrackProperties()} + {@link #getIdentifyProperties()}
   */
  public final Map<String, Object> getProperties() {
    // Contains every key, track-only and identify-only alike; it is a read-only view of the cached
    // map rather than a copy.
    return Collections.unmodifiableMap(getLoadedValues().values);
  }

  /**
   * 'Track' properties: all properties except the identify-only ones.
   */
  public final Map<String, Object> getTrackProperties() {
    ValueCollection values = getLoadedValues();
    // A fresh copy is required, because removing keys from the cached map would also drop them
    // from later getProperties and getIdentifyProperties results.
    Map<String, Object> properties = new LinkedHashMap<String, Object>();
    properties.putAll(values.values);
    // Removing through keySet deletes the matching entries; for example, values {a,b,c} with
    // identify-only {c} give {a,b} here.
    properties.keySet().removeAll(values.identifyOnlyProps);
    return Collections.unmodifiableMap(properties);
  }

  /**
   * 'Identify' properties: all properties except the track-only ones.
   */
  public final Map<String, Object> getIdentifyProperties() {
    // Mirror of getTrackProperties: copies the map, then drops the track-only keys.
    ValueCollection values = getLoadedValues();
    Map<String, Object> properties = new LinkedHashMap<String, Object>();
    properties.putAll(values.values);
    properties.keySet().removeAll(values.trackOnlyProps);
    return Collections.unmodifiableMap(properties);
  }

  public String getTimestamp() {
    // Current time in the same millisecond UTC format used by getTimestampFor.
    return getTimestampFor(new Date());
  }

  /**
   *
   * @param date the date string to convert to UTC timestamp
   * @param dateFormat the format of the date string
   * @return UTC Timestamp for the given date string
   */
  public String getUTCTimestampFor(String date, String dateFormat) {
    try {
      // Locale.US keeps month and day names parseable regardless of the JVM default locale.
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.US);
      // The input is read as UTC wall-clock time; without this, the JVM default zone would shift
      // the parsed instant before it is reformatted.
      simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      return getTimestampFor(simpleDateFormat.parse(date));
    } catch (ParseException e) {
      // A parse failure becomes an unchecked exception carrying both the input and the pattern, so
      // callers need no checked handling.
      throw new RuntimeException(date + " does not conform to the given date format '" + dateFormat + "'", e);
    }
  }

  @Override
  public String toString() {
    // The first line holds the type name and the type itself, followed by one " key=value" line
    // per property; calling toString therefore also triggers the lazy value load.
    StringBuilder sb = new StringBuilder(getType().getName());
    sb.append(" ").append(getType()).append("\n");
    Map<String, Object> p = getProperties();
    for (Map.Entry<String, Object> pair : p.entrySet()) {
      sb.append(" ").append(pair.getKey()).append("=").append(pair.getValue()).append("\n");
    }
    return sb.toString();
  }

  public boolean isEval() {
    // Compares the numeric license type code directly; StatisticsMessage uses the result to decide
    // whether to report the activation timestamp.
    return info.getLicenseType() == 129;
  }

  public static boolean isBlank(String str) {
    // A whitespace-only string counts as blank, as does null.
    return str == null || str.trim().length() == 0;
  }

  public static boolean isBlank(List<?> list) {
    return list == null || list.isEmpty();
  }

  private static String getTimestampFor(Date date) {
    TimeZone tz = TimeZone.getTimeZone("UTC");
    // A new formatter is built on each call because SimpleDateFormat is not thread-safe; the
    // output has millisecond precision and a literal Z suffix.
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    df.setTimeZone(tz);
    return df.format(date);
  }

  private static String getJvmBitness() {
    // The property is vendor-specific and may be absent, so "unknown" replaces null in the report.
    String dataModel = System.getProperty("sun.arch.data.model");
    if (dataModel == null) {
      return "unknown";
    }
    return dataModel;
  }

  /**
   * Reads the system properties afresh on each call; subclasses can drop keys from this set
   * through ValueCollection.remove, which is done for native-agent.
   */
  public static ValueCollection systemPropertyValues() {
    return new ValueCollection()
        .add("jvm.version", System.getProperty("java.version"))
        .add("jvm.generation", StatisticsNormalizationUtil.normalizeJavaMajor(System.getProperty("java.version")))
        .add("jvm.vendor", System.getProperty("java.vendor"))
        .add("jvm.name", JVMName.detect())
        .add("jvm.version.runtime", System.getProperty("java.runtime.version"))
        .add("os.name", System.getProperty("os.name"))
        .add("os.arch", System.getProperty("os.arch"))
        .add("jvm.bitness", getJvmBitness())
        .add("native-agent", System.getProperty("rebel.native.image") != null);  // always true for native image
  }

  private boolean isZtlmLicense(Licensing.SDKLicenseInfo info) {
    return "CLS".equals(info.getLicenseServerGuid());
  }

  /**
   * Reports "ZTLM" only when the source is the license server and its GUID equals the "CLS"
   * marker; every other case uses the license info's own source string.
   */
  public String getLicenseSource(Licensing.SDKLicenseInfo info) {
    // a ZTLM license is reported through the license server source
    if (info.getLicenseSource() == Licensing.SDKLicenseInfo.LICENSE_SOURCE_LSERVER2 && isZtlmLicense(info)) {
      return "ZTLM";
    } else {
      return info.getSourceAsString();
    }
  }

  /**
   * The checks run in order and the first match wins, so a hosted license that is also an
   * evaluation reports HOSTED. Licenses from other sources, and license-server licenses that match
   * no check, fall back to getTypeAsString.
   */
  public String getLicenseType(Licensing.SDKLicenseInfo info) {
    if (info.getLicenseSource() == Licensing.SDKLicenseInfo.LICENSE_SOURCE_LSERVER2) {
      if (isZtlmLicense(info)) {
        return "HOSTED";
      }
      if (info.isLicenseServerIsEvaluationLicense()) {
        return "EVALUATION";
      }
      if ("rebelsuite".equals(info.getLicenseServerSeatPoolType())) {
        return "REBELSUITE";
      }
      if (info.getLsTokenType() == Licensing.SDKLicenseInfo.LS_TOKEN_TYPE_FLOATING) { // LicenseServer "floating" license
        return "FLOATING";
      }
      if (info.getLsTokenType() == Licensing.SDKLicenseInfo.LS_TOKEN_TYPE_MANAGED) { // LicenseServer "managed" license
        return "MANAGED";
      }
    }
    return info.getTypeAsString();
  }

  /**
   * Holds values in insertion order, sets of keys marked track-only or identify-only, and a set of
   * keys to be removed. Removals are applied only inside merge.
   */
  public static class ValueCollection {

    private final Map<String,Object> values = new LinkedHashMap<String,Object>();
    private final Set<String> trackOnlyProps = new HashSet<String>();
    private final Set<String> identifyOnlyProps = new HashSet<String>();
    private final Set<String> removedValues = new HashSet<String>();

    /**
     * Putting a key that is already present replaces its value but keeps its original position in
     * the LinkedHashMap.
     */
    public ValueCollection add(String key, Object value) {
      values.put(key, value);
      return this;
    }

    public ValueCollection addIfNotNull(String key, Object value) {
      if (value != null) {
        values.put(key, value);
      }
      return this;
    }

    /**
     * The mark stays even if a later plain add overwrites the value.
     */
    public ValueCollection addTrackOnly(String key, Object value) {
      add(key, value);
      trackOnlyProps.add(key);
      return this;
    }

    public ValueCollection addIdentifyOnly(String key, Object value) {
      add(key, value);
      identifyOnlyProps.add(key);
      return this;
    }

    /**
     * Only records the key: the entry stays in this collection's own map and disappears only when
     * the collection passes through merge.
     */
    public ValueCollection remove(String key){
      removedValues.add(key);
      return this;
    }

    /**
     * Collections are applied in argument order, so a later value replaces an earlier one under
     * the same key. Removed keys accumulate and are stripped again after each putAll, so a removed
     * key stays absent whether it arrives before or after the removal; for example,
     * merge(A{native-agent=true}, B remove native-agent) and merge(B, A) both lack native-agent.
     * Track-only and identify-only marks are unioned and apply to a key no matter which collection
     * supplied its value.
     */
    public static ValueCollection merge(ValueCollection... collections) {
      ValueCollection result = new ValueCollection();
      for (ValueCollection collection: collections) {
        result.values.putAll(collection.values);
        result.removedValues.addAll(collection.removedValues);
        result.values.keySet().removeAll(result.removedValues);
        result.trackOnlyProps.addAll(collection.trackOnlyProps);
        result.identifyOnlyProps.addAll(collection.identifyOnlyProps);
      }
      return result;
    }
  }

}
