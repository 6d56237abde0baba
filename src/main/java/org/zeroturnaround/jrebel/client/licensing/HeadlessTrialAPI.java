package org.zeroturnaround.jrebel.client.licensing;

import com.talnolio.javarebel.conf.RebelConf;

/**
 * Addresses of the trial service. The online registration answers JSON ({@code status} 0 and the
 * trial token as {@code content}, or another status and a message) and a {@code ?ping}; the offline
 * registration is a web page. The rebel.trial.url setting (a system property or a line in
 * jrebel.properties) puts another service in place of the online registration.
 */
public class HeadlessTrialAPI {

  public static final String JREBEL_ONLINE_REGISTRATION = RebelConf.getString("rebel.trial.url", "https://vendor.example/trial/api/register");

  public static final String JREBEL_OFFLINE_REGISTRATION = "https://vendor.example/software/jrebel/trial/";
}
