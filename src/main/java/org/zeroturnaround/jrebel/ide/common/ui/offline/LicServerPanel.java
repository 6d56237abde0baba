/*
 * Builds a Swing panel for managing an offline licence seat: a button to go online or offline, a
 * button to renew the offline seat, a spinner for the seat length in days, and a help link. The
 * constructor passes all component setup to SwingUtils.safeSwingOperationBlocking and ignores an
 * InterruptedException from it. Inside that call, initComponents must run first because it creates
 * every field that the later steps use. The lease state of the given status decides once, at
 * construction, which action the toggle button triggers. Clicks are forwarded to the
 * LicenseDataPanelController along with the spinner value, and do nothing if the controller is
 * null.
 */
package org.zeroturnaround.jrebel.ide.common.ui.offline;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.ide.common.ui.licenseinfo.LicenseDataPanelController;
import org.zeroturnaround.jrebel.ide.common.utils.JHyperLabel;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public class LicServerPanel
    extends JPanel
{
    private static final long serialVersionUID = 6224910603741300164L;
    /**
     * Bounds of the spinner, in days; the configured default is clamped into this range.
     */
    public static final int MINIMUM = 1;
    public static final int MAXIMUM = 15;
    private static final String MESSAGE_GO_ONLINE = "Work online";
    private static final String MESSAGE_GO_OFFLINE = "Work offline";

    /**
     * May be null, so each handler checks it before forwarding a click.
     */
    private final LicenseDataPanelController controller;

    /**
     * The status and its license are dereferenced, so neither may be null; the listeners chosen
     * here stay fixed for the panel's lifetime.
     */
    public LicServerPanel(final LicenseDataPanelController controller, final LicensingStatus status) {
        this.controller = controller;
        try {
            SwingUtils.safeSwingOperationBlocking(new Runnable() {
                public void run() {
                    initComponents();
                    initSpinnerModel();
                    // With an offline lease the toggle button offers to go online and the renew
                    // button stays visible.
                    if (status.license.isOfflineLease()) {
                        buttonWorkOnlineOffline.setText(MESSAGE_GO_ONLINE);
                        buttonWorkOnlineOffline.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                processGoOnlineAction();
                            }
                        });
                    } else {
                        buttonWorkOnlineOffline.setText(MESSAGE_GO_OFFLINE);
                        buttonWorkOnlineOffline.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                processGoOfflineAction();
                            }
                        });
                        // Without an offline lease there is no seat to renew, so the renew button
                        // is hidden.
                        buttonRenewOfflineSeat.setVisible(false);
                    }
                    // Added in both branches, so the renew action is wired even while the button
                    // is hidden.
                    buttonRenewOfflineSeat.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            processRenewOfflineSeat();
                        }
                    });
                    hyperLabelMoreInfoOnOfflineSeats.setLink("http://manuals.vendor.example/license-server/jrebel-configuration.html#offline-seats");
                }
            });
        } catch (InterruptedException ex) {
            // ignore
        }
    }

    private void processRenewOfflineSeat() {
        if (controller != null) {
            // The cast holds because every model built in initSpinnerModel stores an Integer
            // value.
            controller.processRenewLease((Integer) spinnerOfflineSeatDuration.getModel().getValue());
        }
    }

    private void processGoOnlineAction() {
        if (controller != null) {
            controller.processGoOnline();
        }
    }

    private void processGoOfflineAction() {
        if (controller != null) {
            // Passes the currently chosen duration as the length of the new offline seat.
            controller.processGoOffline((Integer) spinnerOfflineSeatDuration.getModel().getValue());
        }
    }

    private void initSpinnerModel() {
        // Takes the configured default, clamps it into 1 to 15 and builds the spinner model. For
        // example, 30 becomes min(max(30,1),15) = 15 and 0 becomes 1. When the value is null, or
        // building the model fails, the model is fixed at 0 so the spinner can hold only 0.
        Integer spinValue = JRebelConfiguration.getDefault().offlineLeaseDuration().getValueOrDefault();
        if (spinValue != null) {
            try {
                Integer value = Math.min(Math.max(spinValue, MINIMUM), MAXIMUM);
                spinnerOfflineSeatDuration.setModel(new SpinnerNumberModel(value, Integer.valueOf(MINIMUM),
                    Integer.valueOf(MAXIMUM), Integer.valueOf(1)));
            } catch (Exception ex) {
                // SpinnerNumberModel rejects a value outside its min and max; this fallback still
                // leaves the panel usable.
                spinnerOfflineSeatDuration.setModel(new SpinnerNumberModel(0, 0, 0, 1));
            }
        } else {
            spinnerOfflineSeatDuration.setModel(new SpinnerNumberModel(0, 0, 0, 1));
        }
    }

    /**
     * Row 0 holds the toggle button, the renew button, a stretchable filler and the duration
     * sub-panel in columns 0 to 3. Row 1 holds the help link across all four columns.
     */
    private void initComponents() {

        buttonWorkOnlineOffline = new JButton();
        buttonRenewOfflineSeat = new JButton();
        // Zero minimum and preferred size with a very large maximum width, so the filler can take
        // spare width.
        fillerBetweenButtonAndSpinner = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0),
            new Dimension(32767, 0));
        panelOfflineSeatDurationChoice = new JPanel();
        labelTitle = new JLabel();
        spinnerOfflineSeatDuration = new JSpinner();
        labelDays = new JLabel();
        hyperLabelMoreInfoOnOfflineSeats = new JHyperLabel();

        setLayout(new GridBagLayout());

        // Only a placeholder; the constructor resets the text to match the lease state.
        buttonWorkOnlineOffline.setText(MESSAGE_GO_OFFLINE);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 16);
        add(buttonWorkOnlineOffline, gridBagConstraints);

        buttonRenewOfflineSeat.setText("Renew offline seat");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        add(buttonRenewOfflineSeat, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        // This weight far exceeds the others, so the filler takes almost all extra width and
        // pushes the duration sub-panel to the right edge.
        gridBagConstraints.weightx = 1000.0;
        add(fillerBetweenButtonAndSpinner, gridBagConstraints);

        // Title, spinner and the "days" label are placed left to right in default grid positions.
        panelOfflineSeatDurationChoice.setLayout(new GridBagLayout());

        labelTitle.setText("Offline seat duration ");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 32, 0, 8);
        panelOfflineSeatDurationChoice.add(labelTitle, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // Widens the spinner 32 pixels past its preferred size, and its weight gives it any extra
        // width inside the sub-panel.
        gridBagConstraints.ipadx = 32;
        gridBagConstraints.weightx = 100.0;
        panelOfflineSeatDurationChoice.add(spinnerOfflineSeatDuration, gridBagConstraints);

        labelDays.setText("days");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 8, 0, 8);
        panelOfflineSeatDurationChoice.add(labelDays, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        add(panelOfflineSeatDurationChoice, gridBagConstraints);

        hyperLabelMoreInfoOnOfflineSeats.setHorizontalAlignment(SwingConstants.RIGHT);
        // The href is only for display; a click opens the link set in the constructor via setLink.
        hyperLabelMoreInfoOnOfflineSeats.setText("<html><a href=\"#offline-seats\">More info on offline seats</a></html>");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(8, 0, 0, 0);
        add(hyperLabelMoreInfoOnOfflineSeats, gridBagConstraints);
    }

    // Variables declaration - do not modify
    private javax.swing.JButton buttonRenewOfflineSeat;
    private javax.swing.JButton buttonWorkOnlineOffline;
    private javax.swing.Box.Filler fillerBetweenButtonAndSpinner;
    private org.zeroturnaround.jrebel.ide.common.utils.JHyperLabel hyperLabelMoreInfoOnOfflineSeats;
    private javax.swing.JLabel labelDays;
    private javax.swing.JLabel labelTitle;
    private javax.swing.JPanel panelOfflineSeatDurationChoice;
    /**
     * Read by both the go-offline and renew actions as the seat length in days.
     */
    private javax.swing.JSpinner spinnerOfflineSeatDuration;
}
