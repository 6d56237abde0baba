package org.zeroturnaround.javarebel.reporting.model.builder;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

/**
 * Builds a message when it is about to be sent, from the licence and metadata of that moment.
 */
public interface MessageBuilder {

  ReportMessage build(Licensing.SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata);
}
