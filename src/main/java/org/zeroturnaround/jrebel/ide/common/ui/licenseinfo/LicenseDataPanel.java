/*
 * Shows the user's license status in a Swing panel. A daemon worker thread asks the controller for
 * a LicensingStatus, then rebuilds the panel's children through blocking SwingUtils calls. A
 * static AtomicReference lets only one refresh run at a time across all instances. While
 * activation is pending, a second daemon thread waits a minute and refreshes again, unless a newer
 * session has started or the panel's parent is not showing. Status details are laid out as
 * label/value rows in a GridBagLayout grid, and each row helper returns the next row index.
 */
package org.zeroturnaround.jrebel.ide.common.ui.licenseinfo;

import static org.zeroturnaround.jrebel.ide.common.utils.HtmlUtils.fat;
import static org.zeroturnaround.jrebel.ide.common.utils.HtmlUtils.html;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.utils.Icons;
import org.zeroturnaround.jrebel.ide.common.utils.JHyperLabel;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

/**
 * Panel in the license Manager window
 * which prints out license info and expiration date
 */
public final class LicenseDataPanel extends JPanel {
    private static final long serialVersionUID = 6651646187964397962L;

    public final static Icon VALID_ICON = Icons.getIcon("errorsOK");
    public final static Icon ERROR_ICON = Icons.getIcon("errorsFound");

    /**
     * Holds the thread that is currently refreshing, shared by every panel; null means idle.
     * _refresh claims it with compareAndSet, and loadAndShowStatus releases it in its finally
     * block.
     */
    public final static AtomicReference<Thread> executor = new AtomicReference<Thread>();

    public static final String STATUS_KEY = "license.status.obj";

    /**
     * Rows are placed with gbl.setConstraints before grid.add, so grid must keep using this exact
     * layout instance.
     */
    private final GridBagLayout gbl = new GridBagLayout();
    private final JPanel grid = new JPanel(gbl);
    private final JPanel rightPanel = new JPanel(new FlowLayout());

    /**
     * A new random id is set on each non-timer load. Pending-state recheck threads compare it with
     * the id they captured and stop when it has changed.
     */
    private volatile String sessionUid = "";

    /**
     * Volatile because the worker, recheck and click-handler code read it on threads other than
     * the one that sets it.
     */
    private volatile LicenseDataPanelController controller;

    public void setController(LicenseDataPanelController controller) {
        this.controller = controller;
    }

    public LicenseDataPanelController getController() {
        return controller;
    }

    public LicenseDataPanel() {
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
        refresh();
    }

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicenseDataPanel.class);

    public void refresh() {
        _refresh(false);
    }

    /**
     * The thread is started only if no other refresh holds executor. Otherwise it is discarded, so
     * a refresh requested during a load is dropped, not queued. insideActivationTimer is true only
     * for rechecks, which keep the current session id.
     */
    private void _refresh(final boolean insideActivationTimer) {
        final Thread refreshThread = new Thread(new Runnable() {
            @Override
            public void run() {
                loadAndShowStatus(insideActivationTimer);
            }
        }, "LicenseDataPanelThread");
        refreshThread.setDaemon(true);
        if (executor.compareAndSet(null, refreshThread)) {
            refreshThread.start();
        }
    }


    /**
     * Runs on the worker thread in three steps: progress view, controller call, then either a
     * message view or the detail grid.
     */
    private void loadAndShowStatus(boolean requestActivationStatus) {
        try {
            // Shows a progress indicator and clears grid and rightPanel so that rows from a
            // previous load do not pile up. If this blocking call returns false, the method
            // returns before the controller is contacted, and finally still releases executor.
            if (!SwingUtils.silentSafeSwingOperationBlocking(new Runnable() {
                @Override
                public void run() {
                    removeAll();
                    setLayout(new BorderLayout());
                    final ImageIcon imgIcon = Icons.getAnimatedIcon("progressicon.gif");
                    final JLabel indicator = new JLabel("Acquiring license data...", imgIcon, SwingConstants.CENTER);
                    imgIcon.setImageObserver(indicator);
                    add(indicator, BorderLayout.CENTER);
                    add(makeActivateLabel(), BorderLayout.EAST);

                    revalidate();

                    grid.removeAll();
                    rightPanel.removeAll();
                    repaint();
                }
            })) {
                return;
            }


            final LicensingStatus status;

            try {
                // Only a manual refresh mints a new id. A timer refresh keeps it, so its own
                // follow-up recheck stays valid, while any manual refresh cancels pending timers.
                if (!requestActivationStatus) {
                    sessionUid = UUID.randomUUID().toString();
                }
                LicenseDataPanelController theController = controller;
                assert theController != null;
                status = theController.getLicensingStatusIfAllOk(requestActivationStatus);

                // A pending activation shows the server message with the activate link, schedules
                // a recheck and returns without building the detail grid.
                if (status.hasActivationStatus() && status.getActivationStatus().isPending()) {
                    log.debug("Detected pending state [" + status.getActivationStatus().getMessage() + ']');

                    setCenterAndActivateLabel_SwingSafe(status.getActivationStatus().getMessage());

                    //now we must recheck in a while for the activation status
                    final String currentSession = sessionUid;
                    Thread recheck = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Waits 60000 ms, one minute. An interrupt ends the thread without
                                // refreshing.
                                Thread.sleep(60000);
                            } catch (InterruptedException ex) {
                                return;
                            }

                            if (currentSession.equals(sessionUid)) {
                                log.debug("Process refreshing of the pendng state for license on the server for Timer");
                                // Refreshes only while the parent is showing, so closing the
                                // window ends the polling chain. The call goes through _refresh,
                                // so it is skipped if another load holds executor.
                                if (getParent() != null && getParent().isShowing()) {
                                    _refresh(true);
                                }
                            } else {
                                log.debug("Detected change of session for license data panel so that pending timer will not be restarted");
                            }
                        }
                    }, "JRPanelActivationStatusRechecker");
                    recheck.setDaemon(true);
                    recheck.start();

                    return;
                }

            } catch (Exception ex) {
                // Any exception, including one from the controller, replaces the progress view
                // with the exception message and an activate link.
                log.error(ex);
                log.debug("Not a license pending state exception");
                setCenterAndActivateLabel_SwingSafe(ex.getMessage());
                SwingUtils.safeSwingOperation(new Runnable() {
                    @Override
                    public void run() {
                        revalidate();
                    }
                });

                return;
            }

            // Clears the progress view. The BorderLayout set during that step stays in place, so
            // WEST and EAST below refer to it.
            safeRemoveAll();

            // Uses the default locale's date style for the expiry rows.
            final DateFormat dateFormat = SimpleDateFormat.getDateInstance();

            safeAdd(grid, BorderLayout.WEST);
            if (status.hasValidLicenseType()) {

                safeAdd(rightPanel, BorderLayout.EAST);
                safeAddToParent(rightPanel, makeActivateLabel());

                String type = LicenseInfoFormatter.translateLicenseType(
                        status.license.getLicenseType());
                final String source = LicenseInfoFormatter.translateLicenseSource(
                        status.license.getLicenseSource());
                final Calendar validTo = status.license.getValidUntil();

                // Threaded through add_SwingSafe, which returns row + 1. For a valid license with
                // an expiry date and a licensee, rows 0 to 4 are filled and the filler row goes at
                // 5.
                int row = 0;

                // Chooses the status line in this order: VALID; then EXPIRED if validTo is before
                // now; otherwise the status error text, or NOT VALID when there is none.
                if (status.isValid()) {
                    row = add_SwingSafe(row,
                            html(fat("License: ")),
                            new TextAndIcon(html(fat("VALID")), VALID_ICON));
                } else if (validTo != null && validTo.before(new GregorianCalendar())) {
                    row = add_SwingSafe(row,
                            html(fat("License: ")),
                            new TextAndIcon(html(fat("EXPIRED")), ERROR_ICON));
                } else {
                    row = add_SwingSafe(row,
                            html(fat("License: ")),
                            new TextAndIcon(html(fat(status.hasError() ? status.error : "NOT VALID")), ERROR_ICON));
                }

                row = add_SwingSafe(row,
                        html(fat("License type: ")),
                        type);

                row = add_SwingSafe(row,
                        html(fat("License source: ")),
                        source);
                // Dates at either extreme of long get no expiry row.
                if (validTo != null
                        && validTo.getTimeInMillis() != Long.MIN_VALUE
                        && validTo.getTimeInMillis() != Long.MAX_VALUE) {

                    // An offline lease gets its own caption. Any other license shows Expires,
                    // except when getLicenseSource() returns 1.
                    if (status.license.isOfflineLease()) {
                        row = add_SwingSafe(row,
                                html(fat("Offline seat expires: ")),
                                dateFormat.format(validTo.getTime()));
                    } else if (1 != status.license.getLicenseSource()) {
                        row = add_SwingSafe(row,
                                html(fat("Expires: ")),
                                dateFormat.format(validTo.getTime()));
                    }

                }

                final String registered = status.license.getLicenseeName();
                if (registered != null) {
                    row = add_SwingSafe(row, html(fat("Licensed to: ")), registered);
                }
                // Adds the filler row that takes the spare space, keeping the rows packed at the
                // top left.
                addEndRow_SwingSafe(row);
            } else {
                // Without a valid license type, shows the status error or a not-activated note
                // next to an activate link. Since add has no constraint, the panel goes into the
                // BorderLayout centre.
                SwingUtils.silentSafeSwingOperationBlocking(new Runnable() {
                    @Override
                    public void run() {
                        JPanel panel = new JPanel(new FlowLayout());
                        if (status != null && status.hasError() && status.error != null) {
                            panel.add(new JLabel(status.error));
                        } else {
                            panel.add(new JLabel("JRebel is not activated. "));
                        }
                        panel.add(makeActivateLabel());
                        add(panel);
                    }
                });

            }

            // One final relayout after all the blocking additions.
            SwingUtils.safeSwingOperation(new Runnable() {
                @Override
                public void run() {
                    revalidate();
                    doLayout();
                    repaint();
                }
            });
        } finally {
            // Clears executor only if this thread owns it, so a newer owner is never released by
            // mistake.
            executor.compareAndSet(Thread.currentThread(), null); //reset the executor
        }
    }


    private void safeRemoveAll() {
        SwingUtils.silentSafeSwingOperationBlocking(new Runnable() {
            @Override
            public void run() {
                removeAll();
                revalidate();
                repaint();
            }
        });
    }

    /**
     * Adds to the given container rather than to this panel, on the Swing thread.
     */
    private void safeAddToParent(final JComponent parent, final JComponent child) {
        SwingUtils.silentSafeSwingOperationBlocking(new Runnable() {
            @Override
            public void run() {
                parent.add(child);
            }
        });
    }


    private void safeAdd(final JComponent compo, final Object layout) {
        SwingUtils.silentSafeSwingOperationBlocking(new Runnable() {
            @Override
            public void run() {
                add(compo, layout);
            }
        });
    }


    /**
     * Creates a new link on each call, because a component can have only one parent. A click opens
     * the activation dialog with 0, and does nothing if no controller is set.
     */
    private JComponent makeActivateLabel() {
        JHyperLabel result = new JHyperLabel("Activate now", new JHyperLabel.HyperLabelActionListener() {
            @Override
            public void hyperlabelClicked(String action) {
                LicenseDataPanelController theController = controller;
                if (theController != null) {
                    theController.doOpenActivationDialog(0);
                }
            }
        });
        result.setVerticalAlignment(SwingConstants.TOP);
        return result;
    }

    /**
     * Top-aligned plain label. Every caller here passes alignLeft as true.
     */
    private static JComponent _wrap(final String text, final boolean alignLeft) {
        JLabel label = new JLabel(text);
        label.setVerticalAlignment(SwingConstants.TOP);
        label.setHorizontalAlignment(alignLeft ? SwingConstants.LEFT : SwingConstants.RIGHT);
        return label;
    }

    private JComponent _wrap(final String text, final Icon icon) {
        JLabel label = new JLabel(text);
        label.setVerticalAlignment(SwingConstants.TOP);
        label.setIcon(icon);
        return label;
    }

    /**
     * Replaces the panel content with a message in the centre and the activate link on the east.
     * rightPanel is not cleared here; this relies on the progress step of the same load having
     * emptied it.
     */
    private void setCenterAndActivateLabel_SwingSafe(final String text) {
        SwingUtils.silentSafeSwingOperationBlocking(new Runnable() {
            @Override
            public void run() {
                removeAll();  //init as usual since we want to replace the interface on the fly

                add(_wrap(text, true), BorderLayout.CENTER);
                rightPanel.add(makeActivateLabel());
                add(rightPanel, BorderLayout.EAST);

                revalidate();
                repaint();
            }
        });
    }


    /**
     * Marks a row value that is drawn as one label carrying both text and an icon.
     */
    private static class TextAndIcon {
        final String text;
        final Icon icon;

        public TextAndIcon(final String text, final Icon ico) {
            this.text = text;
            icon = ico;
        }
    }

    /**
     * gridwidth 0 is GridBagConstraints.REMAINDER. Weights of 1.0 with BOTH fill let the empty
     * panel take all extra space below the last row.
     */
    private void addEndRow_SwingSafe(final int row) {
        SwingUtils.silentSafeSwingOperationBlocking(new Runnable() {
            @Override
            public void run() {
                GridBagConstraints c = new GridBagConstraints(GridBagConstraints.RELATIVE, row, 0, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
                final JPanel p = new JPanel();
                gbl.setConstraints(p, c);
                grid.add(p);
            }

        });
    }


    /**
     * Turns each argument into a component: JComponents are used as they are, Strings and
     * TextAndIcon become labels, and anything else throws IllegalArgumentException inside the
     * Swing runnable. Each cell gets a 15 px left inset and horizontal fill.
     */
    private int add_SwingSafe(final int row, final Object... objs) {
        SwingUtils.silentSafeSwingOperationBlocking(new Runnable() {
            @Override
            public void run() {
                for (int x = 0; x < objs.length; x++) {
                    Object obj = objs[x];
                    JComponent component;
                    if (obj instanceof JComponent) {
                        component = (JComponent) obj;
                    } else if (obj instanceof String) {
                        component = _wrap((String) obj, true);
                    } else if (obj instanceof TextAndIcon) {
                        component = _wrap(((TextAndIcon) obj).text, ((TextAndIcon) obj).icon);
                    } else {
                        throw new IllegalArgumentException("Unsupported object " + obj);
                    }

                    // For a pair (caption, value), the caption is anchored EAST with width 1, and
                    // the value is anchored WEST and spans the remaining columns. A single item
                    // counts as the first, so it is anchored EAST yet spans the remainder.
                    int anchor = GridBagConstraints.CENTER;
                    if (x == 0) {
                        anchor = GridBagConstraints.EAST;
                    } else if (x == objs.length - 1) {
                        anchor = GridBagConstraints.WEST;
                    }

                    GridBagConstraints c = new GridBagConstraints(GridBagConstraints.RELATIVE, row,
                            x == (objs.length - 1) ? GridBagConstraints.REMAINDER : 1, 1, 1.0, 0, anchor, GridBagConstraints.HORIZONTAL,
                            new Insets(0, 15, 0, 0), 0, 0);
                    gbl.setConstraints(component, c);
                    grid.add(component);
                }
            }

        });
        // Returns the next row even if the Swing operation failed, so later rows keep distinct
        // indexes.
        return row + 1;
    }

}
