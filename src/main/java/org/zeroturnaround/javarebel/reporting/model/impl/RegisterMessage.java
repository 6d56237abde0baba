/*
 * Builds the registration report, identified by the license e-mail rather than the GUID. Its
 * values combine license, JRebel and IDE metadata with the system-property values, and
 * native-agent is excluded.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class RegisterMessage extends ReportMessage {

  public RegisterMessage(Licensing.SDKLicenseInfo info, UserMetadata udm, JRebelMetadata rbm) {
    super(MessageType.Register, info, udm, rbm);
  }

  @Override
  protected ValueCollection loadValues() {
    // registerValues comes first but carries the native-agent removal; merge reapplies removals
    // after each collection, so the key from systemPropertyValues is still dropped.
    return ValueCollection.merge(registerValues(), systemPropertyValues());
  }

  private ValueCollection registerValues() {
         return new ValueCollection()
        .add("email", getId())
        .add("guid", info.getGuid())
        .add("jrebel-version", jRebelMetadata.version)
        .add("ide", userMetadata.ide)
        .add("ide-product", userMetadata.ideProduct)
        .add("ide-version", userMetadata.ideVersion)
        .add("ide-plugin-version", userMetadata.idePluginVersion)
        .remove("native-agent"); // never send jrebel native-agent info
  }

  @Override
  public String getId() {
    // Replaces the GUID-based id from ReportMessage with the license e-mail.
    if (info.getEMail() != null) {
      return info.getEMail();
    } else {
      throw new NoEmailException();
    }
  }
}
