/*
 * Registers one process-wide NPS shower with NPSStartup. When NPSStartup asks for the form, it
 * waits on a one-shot Swing timer and checks the Controller. It then hands the Controller a
 * listener that forwards display and close events back to NPSStartup and sends a chosen score
 * through NPSSender. init must run before getInstance returns anything but null.
 */
package org.zeroturnaround.jrebel.ide.common.nps;

import com.talnolio.jrebel.ide.common.CoreType;
import com.talnolio.jrebel.ide.common.IDEType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Timer;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.NPSSender;
import org.zeroturnaround.jrebel.client.metrics.NPSStartup;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class IdeNPSShower implements NPSStartup.NPSShower {

  public interface Controller {

    String getPluginVersion();

    int getActiveRemoteServerCount();

    IDEType getIDEType();

    CoreType getCoreType();

    void doShow(NPSListener listener);

    boolean canShow();
  }

  private static final Log log =
      JRebelClientAdapter.getInstance().getLogger(IdeNPSShower.class);

  private static final AtomicReference<IdeNPSShower> INSTANCE = new AtomicReference<>();

  private final Controller controller;

  private static final Pattern VERSION = Pattern.compile("(?:.?([\\d]+))|([\\D]+)");
  private static final int RETRY_DELAY_IN_MS = 60000; // 1 minute

  /**
   * Only the first call registers, through compareAndSet on the empty reference; later calls only
   * log a warning. A positive delay defers NPSStartup registration to the Swing event thread,
   * while zero or less runs it at once on the caller's thread.
   */
  public static synchronized void init(final int extraDelayInMilliseconds, final Controller controller) {
    final IdeNPSShower newshower = new IdeNPSShower(controller);
    if (INSTANCE.compareAndSet(null, newshower)) {
      final Runnable task = new Runnable() {
        @Override
        public void run() {
          NPSStartup.init(newshower);
          log.info("NPS Shower instance has been inited");
        }
      };
      if (extraDelayInMilliseconds > 0) {
        Timer timer = new Timer(extraDelayInMilliseconds, new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
           task.run();
          }
        });
        timer.setRepeats(false);
        timer.start();
      } else {
        task.run();
      }
    } else {
      log.warn("Detected attempt to re-init NPS Shower!");
    }
  }

  private IdeNPSShower(Controller controller) {
    this.controller = controller;
  }

  public static IdeNPSShower getInstance() {
    return INSTANCE.get();
  }

  @Override
  public void showNotification(long showAfterMilliseconds) {
    log.info("Request to show NPS in " + showAfterMilliseconds + "ms");
    // The one-shot timer fires on the Swing event thread.
    Timer thetimer = new Timer((int) showAfterMilliseconds, new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        log.info("Creating NPS");
        // A refused attempt starts a fresh one-minute timer through this same method, so attempts
        // repeat until canShow returns true.
        if (!controller.canShow()) {
          log.info("Cannot show NPS, rescheduling showing");
          showNotification(RETRY_DELAY_IN_MS);
          return;
        }
        controller.doShow(new NPSListener() {
          @Override
          public void onShow() {
            log.info("NPS form is shown");
            NPSStartup.onNotificationDisplayed();
          }
          @Override
          public void onCancel() {
            log.info("NPS form canceled by user");
            NPSStartup.onNotificationClosed();
          }
          @Override
          public void onSelected(int score) {
            log.info("Selected NPS score : " + score);
            try {
              // The tag is the IDE type name lowercased under a fixed locale, so it does not
              // depend on the default locale, followed by the version digits.
              new NPSSender(controller.getIDEType(), controller.getCoreType())
                .report(
                  score,
                  controller.getActiveRemoteServerCount(),
                  controller.getIDEType().name().toLowerCase(Locale.ENGLISH) + extractVersion()
                );
            } finally {
              // Runs even if reporting throws, so NPSStartup still learns the form closed; the
              // success log below is then skipped.
              NPSStartup.onNotificationClosed();
            }
            log.info("NPS score has been sent");
          }
        });
      }
    });
    thetimer.setRepeats(false);
    thetimer.start();
  }

  /**
   * Keeps the numeric runs of the plugin version, each allowed one leading character, and stops at
   * the first run of non-digits. For example, 8.1.2-beta gives 812, v8.1 gives 81 and 8..1 gives
   * 8, while null, empty or blank text gives an empty string.
   */
  private String extractVersion() {
    String versionText = controller.getPluginVersion();
    if (versionText == null || versionText.isEmpty()) {
      return "";
    }
    StringBuilder buffer = new StringBuilder();
    Matcher matcher = VERSION.matcher(versionText.trim());
    while (matcher.find()) {
        String num = matcher.group(1);
        if (null == num) {
          // not numeric
          break;
        }
        buffer.append(num);
    }
    String result = buffer.toString();
    log.info("Prepared NPS infix : " + result + " (from " + versionText + ")");
    return result;
  }

}
