/*
 * Holds one licence view as plain fields that only the nested Builder writes, while the public
 * getters read them back. A Builder creates a single instance up front, each setter writes one
 * field of it and returns the Builder for chaining, and build() returns that same instance.
 * Equality and hash code are worked out by reflection over the fields with the free-form extra
 * properties left out, while toString shows every field. The extra properties are the only values
 * that can still change through the view itself after it is built.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URI;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * The licence view that the licensing engine hands out, made with {@link Builder}. Two views are
 * equal when all their values are, the free-form extras aside.
 */
public class SDKLicenseInfoImpl implements Licensing.SDKLicenseInfo {
  private static final long serialVersionUID = 1L;

  /**
   * Until the Builder sets them, a view reports no licence source, the unlicensed type and
   * UNLICENSED as its type text.
   */
  private int licenseSource = LICENSE_SOURCE_NONE;
  /**
   * Set by licenseType(int) and typeAsString(String) separately, so a caller changing the type
   * must set both to keep the number and the text in step; nothing here ties them together.
   */
  private int licenseType = LICENSE_TYPE_UNLICENSED;
  private String typeAsString = LicenceType.UNLICENSED.name();
  private String sourceAsString;
  private boolean valid;
  private Calendar validFrom;
  private Calendar validUntil;
  private String licenseeName;
  private String firstName;
  private String lastName;
  private String licenseeOrganization;
  private String additionalInfo;
  private String email;
  private boolean offlineLease;
  private URI licenseLocation;
  private File licenseFile;
  private LicensingMessage errorMessage;
  private String uid;
  private String guid;
  private String orderId;
  private int lsTokenType = LS_TOKEN_TYPE_UNSPECIFIED;
  /**
   * Created once with the view and never replaced; setExtra adds to it, so it can gather values
   * after build, and it is left out of equals and hashCode so such additions do not change
   * equality.
   */
  private final Properties extra = new Properties();
  private boolean areSeatsUnlimited;
  private int numberOfSeats;
  private String ide;
  private boolean licenseSourceRemoting;
  private String activationTimestamp;
  private String myJRebelAuthenticationCode;
  private String licenseServerVersion;
  private String licenseServerGuid;
  private List<String> zeroIds;
  private String licenseServerSeatPoolType;
  private boolean licenseServerIsEvaluationLicense;
  private Calendar licenseServerLicenseValidFrom;
  private Calendar licenseServerLicenseValidUntil;

  /**
   * Getters return the stored fields as they are, so mutable values such as the Calendar dates and
   * the zeroIds list are shared with the caller, and changing them changes the view.
   */
  public int getLicenseSource() { return licenseSource; }
  public int getLicenseType() { return licenseType; }
  public boolean isValid() { return valid; }
  public Calendar getValidFrom() { return validFrom; }
  public Calendar getValidUntil() { return validUntil; }
  public String getLicenseeName() { return licenseeName; }
  public String getFirstName() { return firstName; }
  public String getLastName() { return lastName; }
  public String getLicenseeOrganization() { return licenseeOrganization; }
  public String getAdditionalInfo() { return additionalInfo; }
  public String getEMail() { return email; }
  public boolean isOfflineLease() { return offlineLease; }
  public URI getLicenseLocation() { return licenseLocation; }
  public File getLicenseFile() { return licenseFile; }
  public LicensingMessage getErrorMessage() { return errorMessage; }
  public String getUid() { return uid; }
  public String getGuid() { return guid; }
  public String getOrderId() { return orderId; }
  public int getLsTokenType() { return lsTokenType; }
  /**
   * Null for any key that setExtra never stored.
   */
  public String getExtra(String key) { return extra.getProperty(key); }
  /**
   * Merges the given properties into the existing ones: a key already present is overwritten and
   * others are kept, so two calls give the union of both.
   */
  public void setExtra(Properties params) { extra.putAll(params); }
  public void setExtra(String key, String val) { extra.setProperty(key, val); }
  public boolean areSeatsUnlimited() { return areSeatsUnlimited; }
  public int getNumberOfSeats() { return numberOfSeats; }
  public String getTypeAsString() { return typeAsString; }
  public String getSourceAsString() { return sourceAsString; }
  public String getIde() { return ide; }
  public boolean isLicenseSourceRemoting() { return licenseSourceRemoting; }
  public String getActivationTimestamp() { return activationTimestamp; }
  public String getMyJRebelAuthenticationCode() { return myJRebelAuthenticationCode; }
  public String getLicenseServerVersion() { return licenseServerVersion; }
  public String getLicenseServerGuid() { return licenseServerGuid; }
  public List<String> getZeroIds() { return zeroIds; }
  public String getLicenseServerSeatPoolType() { return licenseServerSeatPoolType; }
  public boolean isLicenseServerIsEvaluationLicense() { return licenseServerIsEvaluationLicense; }
  public Calendar getLicenseServerLicenseValidFrom() { return licenseServerLicenseValidFrom; }
  public Calendar getLicenseServerLicenseValidUntil() { return licenseServerLicenseValidUntil; }

  @Override
  public boolean equals(Object o) {
    // Compares every field by reflection except extra, so two views built with the same values
    // stay equal even when different extras were added to them later.
    return EqualsBuilder.reflectionEquals(this, o, "extra");
  }

  @Override
  public int hashCode() {
    // Uses the same exclusion as equals, so equal views have equal hash codes, and adding extras
    // never moves a view inside a hash set.
    return HashCodeBuilder.reflectionHashCode(this, "extra");
  }

  @Override
  public String toString() {
    // Lists every field by reflection, extra included, unlike equals and hashCode.
    return ToStringBuilder.reflectionToString(this);
  }

  /**
   * Each setter sets one value of the view that build() hands back.
   */
  public static class Builder {
    /**
     * The one instance this Builder fills. build() hands it back without copying, so setter calls
     * made after build still change that view, and a second build() returns the same object.
     */
    private final SDKLicenseInfoImpl i = new SDKLicenseInfoImpl();

    /**
     * Each setter returns this so calls chain, e.g. new
     * Builder().licenseType(t).valid(true).build(); a value set twice keeps the last one.
     */
    public Builder licenseSource(int v) { i.licenseSource = v; return this; }
    public Builder licenseType(int v) { i.licenseType = v; return this; }
    public Builder typeAsString(String v) { i.typeAsString = v; return this; }
    public Builder sourceAsString(String v) { i.sourceAsString = v; return this; }
    public Builder valid(boolean v) { i.valid = v; return this; }
    public Builder validFrom(Calendar v) { i.validFrom = v; return this; }
    public Builder validUntil(Calendar v) { i.validUntil = v; return this; }
    public Builder licenseeName(String v) { i.licenseeName = v; return this; }
    public Builder firstName(String v) { i.firstName = v; return this; }
    public Builder lastName(String v) { i.lastName = v; return this; }
    public Builder licenseeOrganization(String v) { i.licenseeOrganization = v; return this; }
    public Builder additionalInfo(String v) { i.additionalInfo = v; return this; }
    public Builder email(String v) { i.email = v; return this; }
    public Builder offlineLease(boolean v) { i.offlineLease = v; return this; }
    public Builder licenseLocation(URI v) { i.licenseLocation = v; return this; }
    /** A null or malformed location leaves none. */
    public Builder licenseLocation(String v) {
      try {
        return licenseLocation(v == null ? null : new URI(v));
      }
      catch (Exception e) {
        return licenseLocation((URI) null);
      }
    }
    public Builder licenseFile(File v) { i.licenseFile = v; return this; }
    public Builder errorMessage(LicensingMessage v) { i.errorMessage = v; return this; }
    public Builder uid(String v) { i.uid = v; return this; }
    public Builder guid(String v) { i.guid = v; return this; }
    public Builder orderId(String v) { i.orderId = v; return this; }
    public Builder lsTokenType(int v) { i.lsTokenType = v; return this; }
    public Builder areSeatsUnlimited(boolean v) { i.areSeatsUnlimited = v; return this; }
    public Builder numberOfSeats(int v) { i.numberOfSeats = v; return this; }
    public Builder ide(String v) { i.ide = v; return this; }
    public Builder licenseSourceRemoting(boolean v) { i.licenseSourceRemoting = v; return this; }
    public Builder activationTimestamp(String v) { i.activationTimestamp = v; return this; }
    public Builder myJRebelAuthenticationCode(String v) { i.myJRebelAuthenticationCode = v; return this; }
    public Builder licenseServerVersion(String v) { i.licenseServerVersion = v; return this; }
    public Builder licenseServerGuid(String v) { i.licenseServerGuid = v; return this; }
    /**
     * Keeps the caller's list itself, so later changes to that list show through getZeroIds and
     * also affect equals and hashCode.
     */
    public Builder zeroIds(List<String> v) { i.zeroIds = v; return this; }
    public Builder licenseServerSeatPoolType(String v) { i.licenseServerSeatPoolType = v; return this; }
    public Builder licenseServerIsEvaluationLicense(boolean v) { i.licenseServerIsEvaluationLicense = v; return this; }
    public Builder licenseServerLicenseValidFrom(Calendar v) { i.licenseServerLicenseValidFrom = v; return this; }
    public Builder licenseServerLicenseValidUntil(Calendar v) { i.licenseServerLicenseValidUntil = v; return this; }

    public SDKLicenseInfoImpl build() { return i; }
  }
}
