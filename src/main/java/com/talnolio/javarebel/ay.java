package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/**
 * Looks the licence up where the settings say: the preferred licence is a licence file (0), a
 * licence-server seat (1) or a myJRebel activation code (2).
 */
class ay implements az {
  private final File licenseFile;

  /** A null file means the configured one. */
  ay(File licenseFile) {
    this.licenseFile = licenseFile;
  }

  public m a() throws h {
    JRebelConfiguration config = JRebelConfiguration.getDefault();
    switch (config.preferredLicense().getValueOrDefault()) {
    case 1:
      if (com.talnolio.javarebel.conf.a.c() == null)
        break;
      try {
        return o.a(x.e().a(com.talnolio.javarebel.conf.a.d(), d.a()));
      }
      catch (ActivationException e) {
        throw new h(e.getErrorText(), e);
      }
    case 2:
      byte[] code = bi.g();
      if (code == null)
        break;
      as answer = ar.a(code);
      if (answer == null)
        throw new h("Unable to connect to myJRebel.");
      return o.a(answer);
    default:
      File file = licenseFile != null ? licenseFile : config.licenseFile().getValueOrDefault();
      if (file.exists())
        return new ba(file.getAbsolutePath()).a();
    }
    throw new h("UNABLE TO INITIALIZE LICENSING - NO LICENSE FOUND");
  }
}
