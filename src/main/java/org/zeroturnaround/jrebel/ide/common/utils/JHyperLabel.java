/*
 * A JLabel that shows its text as an HTML anchor and acts on clicks according to its link. A link
 * starting with "action:" sends the rest of the link to each registered HyperLabelActionListener.
 * Any other link is prepared with the global extra parameter and opened through
 * SystemUtils.browseLink on a daemon thread, so the click handler returns at once. The main
 * constructor installs a mouse listener that, on hover, shows a hand cursor, optionally a tooltip
 * with the link, and an underlined font, and restores the font on exit.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringEscapeUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Label becomes HTML and link is opened in browser.
 */
public final class JHyperLabel extends JLabel {
    private static final long serialVersionUID = 8577983576621838624L;
    private static final Log log = JRebelClientAdapter.getInstance().getLogger(JHyperLabel.class);

    /**
     * Global to all instances and read at each click; null or empty means links are opened
     * unchanged.
     */
    public static String EXTRA_REQUEST_PARAMETER = null;

    private final List<HyperLabelActionListener> labelActionListeners = new ArrayList<HyperLabelActionListener>();

    public interface HyperLabelActionListener {
        void hyperlabelClicked(String actionName);
    }

    public JHyperLabel() {
        // The null link is replaced with the default site by setLink.
        this("", (String) null);
    }

    public JHyperLabel(String text, HyperLabelActionListener listener) {
        // A link of "action:..." makes each click send the action name "..." to the listener.
        this(text, "action:...");
        labelActionListeners.add(listener);
    }

    public void addHyperlabelActionListener(HyperLabelActionListener l) {
        labelActionListeners.add(l);
    }

    public void removeHyperlabelActionListener(HyperLabelActionListener l) {
        labelActionListeners.remove(l);
    }

    /**
     * Volatile because it is read in mouse handlers and can be written from other threads through
     * setLink.
     */
    private volatile String link;
    private volatile boolean showLinkAsHint;

    public void setShowLinkAsHint(boolean flag) {
        showLinkAsHint = flag;
        if (showLinkAsHint && link != null) {
            setToolTipText(link);
        }
    }

    public boolean isShowLinkAsHint() {
        return showLinkAsHint;
    }

    public JHyperLabel(String text, final String link) {
        // The text is HTML-escaped, so markup in it shows literally; a later setText call replaces
        // the whole HTML without escaping.
        super("<html><a href=\"#\">" + StringEscapeUtils.escapeHtml(text) + "</a></html>");
        setLink(link);

        addMouseListener(new MouseAdapter() {
            private volatile Font oldFont;

            @Override
            public void mouseClicked(MouseEvent e) {
                processClick(e);
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                final JHyperLabel compo = (JHyperLabel) e.getComponent();
                e.getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                if (compo.showLinkAsHint && compo.link != null) {
                    compo.setToolTipText(compo.link);
                } else {
                    compo.setToolTipText(null);
                }
                // Saved so mouseExited can restore the font; an exit with no earlier enter finds
                // null and does nothing.
                oldFont = compo.getFont();
                final Font f = oldFont;
                @SuppressWarnings("unchecked")
                final Map attributes = (f.getAttributes() == null ? new HashMap() : f.getAttributes());
                attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
                // The font change is deferred to the event queue and applies a derived font that
                // adds underlining.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        compo.setFont(f.deriveFont(attributes));
                        compo.repaint();
                    }
                });
            }

            @Override
            public void mouseExited(MouseEvent e) {
                final Component compo = e.getComponent();
                final Font f = oldFont;
                if (f != null) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            compo.setFont(f);
                            compo.repaint();
                        }
                    });
                }
            }

        });
    }

    /**
     * Only http and https links change. A link with no query gets "?" and the parameter, so "page"
     * with "a=1" becomes "page?a=1". A link ending in "?" gets only the parameter. A link with a
     * query gets "&" and the parameter, so "page?x=2" becomes "page?x=2&a=1".
     */
    private String prepareLink(String link) {
        String extraParameter = EXTRA_REQUEST_PARAMETER;
        if (link != null && extraParameter != null && !extraParameter.isEmpty()) {
            if (link.startsWith("http:") || link.startsWith("https:")) {
                if (link.contains("?")) {
                    if (link.endsWith("?")) {
                        return link + extraParameter;
                    }
                    return link + "&" + extraParameter;
                }
                return link + '?' + extraParameter;
            }
        }
        return link;
    }

    private void processClick(MouseEvent e) {
        if (link != null && link.startsWith("action:")) {
            String action = link.substring("action:".length());
            // Listeners run in order of registration; a listener added twice is called twice.
            for (HyperLabelActionListener l : labelActionListeners) {
                l.hyperlabelClicked(action);
            }
        } else {
            final String preparedLink = prepareLink(link);
            Thread thr = new Thread(new Runnable() {
                public void run() {
                    try {
                        SystemUtils.browseLink(preparedLink);
                    } catch (Exception ex) {
                        log.error(ex);
                    }
                }
            }, "JR_OpeningLink");
            // As a daemon the thread does not keep the JVM alive, and failures are only logged.
            thr.setDaemon(true);
            thr.start();
        }
    }

    public void setLink(String link) {
        // Null becomes the default site, so setLink never stores a null link.
        this.link = (link == null ? "http://www.vendor.example" : link);
    }

    public String getLink() {
        return link;
    }
}
