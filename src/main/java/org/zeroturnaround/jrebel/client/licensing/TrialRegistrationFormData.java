package org.zeroturnaround.jrebel.client.licensing;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * What the user enters to register an online trial. toString() gives the query that is sent to the
 * trial service.
 */
public class TrialRegistrationFormData {

  private final String firstName;
  private final String lastName;
  private final String email;
  private final String phone;
  private final String company;
  private final String guid;

  public TrialRegistrationFormData(String firstName, String lastName, String email, String phone, String company, String guid) {
    this.firstName = firstName;
    this.lastName = lastName;
    this.email = email;
    this.phone = phone;
    this.company = company;
    this.guid = guid;
  }

  public String getEmail() {
    return email;
  }

  /** The IDE that the trial is registered from, or null when none is known. */
  public String getRegisteredVia() {
    return StringUtils.trimToNull(JRebelClientAdapter.getInstance().getClientSettings().getIdeName());
  }

  @Override
  public String toString() {
    return "?first_name=" + enc(firstName) + "&last_name=" + enc(lastName) + "&email=" + enc(email)
        + "&phone=" + enc(phone) + "&organization=" + enc(company) + "&guid=" + enc(guid);
  }

  private static String enc(String value) {
    try {
      return URLEncoder.encode(StringUtils.defaultString(value), "UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
