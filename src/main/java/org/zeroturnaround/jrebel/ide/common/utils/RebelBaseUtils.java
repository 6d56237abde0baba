/*
 * Checks on the folder returned by JRebelCommon.getUserHomeDir. detectLogFiles logs whether each
 * of three log files exists. checkRebelFolderSource picks at most one problem with that folder,
 * logs it as a warning and raises an immediate one-time error notification through
 * UserNotifications. That notification carries an HtmlMessageProducer with a fixed HTML message
 * and goes through the Notification builder's send path.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class RebelBaseUtils {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RebelBaseUtils.class);

  /**
   * HTML text for the error notification; it states the space and permission rules whichever issue
   * was detected.
   */
  private static final String MESSAGE = "The rebel.base path must not contain spaces and has to have read and write permissions." +
      " <a href=\"http://manuals.docs.example/jrebel/misc/index.html#jrebel-base-folder-configuration\">Read more here.</a>";

  /**
   * Problems checkRebelFolderSource can detect; the constant's name is what appears in the warning
   * log.
   */
  public static enum RebelFolderIssue {
    NOT_A_FOLDER,
    SPACE_AT_PATH,
    NO_WRITE_ACCESS
  }

  /**
   * Logs which of the agent, IDE and licensing log files exist, so that their places can be found
   * in the IDE log.
   */
  public static void detectLogFiles() {
    File home = JRebelCommon.getUserHomeDir();
    // The first entry is the configured log file or its default; the other two are fixed names
    // under the home folder.
    File[] logFiles = { JRebelConfiguration.getDefault().logFile().getValueOrDefault(),
        new File(home, log.getIdeLogFileName()), new File(home, "jrebel-licensing.log") };
    for (File file : logFiles) {
      log.info("Log file " + file.getAbsolutePath() + (file.isFile() ? " found" : " not present"));
    }
  }

  /**
   * Method checks the rebel.base folder for following issues: <ul> <li>Not a folder</li> <li>No write permissions</li>
   * <li>Space at path</li> </ul>
   */
  public static void checkRebelFolderSource() {
    File file = JRebelCommon.getUserHomeDir();
    // Normalized so that the space check runs on the path with . and .. segments resolved.
    String path = FilenameUtils.normalize(file.getAbsolutePath());

    boolean noFolder = !file.isDirectory();
    boolean hasSpace = path.contains(" ");
    boolean noWriteAccess = !file.canWrite();

    // Only one issue is kept, chosen by priority: not a folder beats no write access, which beats
    // a space in the path; e.g. a writable folder at C:\My Files yields SPACE_AT_PATH.
    RebelFolderIssue issue = null;
    if (noFolder) {
      issue = RebelFolderIssue.NOT_A_FOLDER;
    } else if (noWriteAccess) {
      issue = RebelFolderIssue.NO_WRITE_ACCESS;
    } else if (hasSpace) {
      issue = RebelFolderIssue.SPACE_AT_PATH;
    }

    if (issue != null) {
      log.warn("Detected issues in JRebel home folder - " + issue);

      // immediate() sets nextShowTime to 0, so the notification is due at once; the UID that send
      // returns is not kept.
      UserNotifications.getInstance()
          .startNotification(Repeat.ONCE, Area.IDE, Level.ERROR)
          .setMessage(new HtmlMessageProducer("JRebel", MESSAGE))
          .immediate()
          .send();
    }
  }

}
