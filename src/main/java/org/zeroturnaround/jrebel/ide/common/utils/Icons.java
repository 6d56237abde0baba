/*
 * Loads images from a fixed icons package on the classpath into Swing icons, and builds a few of
 * them as constants when the class initializes. getInputStream adds ".png" only when the name has
 * no dot. getIcon decodes the image through ImageIO. getAnimatedIcon passes the raw bytes to the
 * AWT toolkit, so multi-frame images keep their frames. Both return null on an IOException and
 * close the stream afterwards.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.commons.io.IOUtils;

public class Icons {
    public static final Icon FORM_FIELD_OK = getIcon("field-checked18");
    public static final Icon FORM_FIELD_INVALID = getIcon("field-error18");

    public static final Icon ACTIVATION_RESULT_OK = getIcon("ok24x24");
    public static final Icon ACTIVATION_RESULT_ERROR = getIcon("message-error18");
    public static final Icon ACTIVATION_IN_PROGRESS = getIcon("message-info18");

    private static InputStream getInputStream(String name) {
        return Icons.class.getClassLoader().getResourceAsStream(
            "org/zeroturnaround/jrebel/ide/common/icons/" + name + (name.indexOf('.') >= 0 ? "" : ".png"));
    }

    public static ImageIcon getAnimatedIcon(String name) {
        InputStream inStream = getInputStream(name);
        try {
            ImageIcon result = null;
            try {
                byte[] imageArray = IOUtils.toByteArray(inStream);
                result = new ImageIcon(Toolkit.getDefaultToolkit().createImage(imageArray));
            } catch (IOException e) {
                // ignore
            }
            return result;
        } finally {
            IOUtils.closeQuietly(inStream);
        }
    }

    public static ImageIcon getIcon(String name) {
        InputStream inStream = getInputStream(name);
        try {
            ImageIcon result = null;
            // A missing resource yields a null stream, and getIcon then returns null.
            if (inStream != null) {
                try {
                    result = new ImageIcon(ImageIO.read(inStream));
                } catch (IOException e) {
                    // ignore
                }
            }
            return result;
        } finally {
            IOUtils.closeQuietly(inStream);
        }
    }
}
