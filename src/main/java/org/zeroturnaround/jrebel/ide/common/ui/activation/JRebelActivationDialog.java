/*
 * Toolkit-modal activation dialog holding a tabbed pane run by TabsController and a row of three
 * buttons whose appearance comes from ActivationButtonActions. The constructor builds the shared
 * action state and wraps each action in an ActivationButton. It then has TabsController create its
 * panels, adds the button row and finally calls postInit. When actions change, onButtonsChanged
 * copies them onto the buttons, and dispose asks TabsController to clean up before releasing the
 * window.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesHelper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.ui.JRAbstractDialog;
import org.zeroturnaround.jrebel.ide.common.utils.Assertions;

public class JRebelActivationDialog extends JRAbstractDialog implements ActivationButtonActions.Listener {

	private static final long serialVersionUID = 8540167344407453921L;

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelActivationDialog.class);

	private ActivationButton defaultButton;
	private ActivationButton closeButton;
	private ActivationButton alternativeButton;
	private TabsController tabsController;

	protected JTabbedPane tabbedPanel;

	/**
	 * Combines the controllers of the three activation panels with what the dialog itself needs:
	 * whether a trial is available, the IDE context, and a handler for the configuration button.
	 */
	public interface Controller extends JRebelTrialOnlineActivationPanel.Controller,
			JRebelTrialOfflineActivationPanel.Controller, JRebelLicenseActivationPanel.Controller {

		boolean isTrialRegistrationAvailable();

		@Override
		IDEContextType getIDEContext();

		void onJRebelConfigurationButtonClick();
	}

	public JRebelActivationDialog(Frame parent, Controller controller,
			LicensingStatus licensingStatus) {
		this(parent, controller, licensingStatus, -1);
	}

	public JRebelActivationDialog(Frame parent, final Controller controller,
			LicensingStatus licensingStatus, int forceTabIndex) {
		super(parent);
		initComponents();
		setResizable(false);

		Assertions.assertNotNull("Controller must not be null", controller);
		// The close listener is created before the ActivationButtonActions it belongs to, so it
		// reaches that instance through this reference, which is set once the instance exists. A
		// click before then would simply skip the dispose.
		final AtomicReference<ActivationButtonActions> actions = new AtomicReference<ActivationButtonActions>();

		final ActionListener listener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Only in NetBeans does the click also record the visit and open the
				// configuration; in every context it then disposes the dialog.
				if (IDEContextType.NETBEANS.equals(controller.getIDEContext())){
					PreferencesHelper.saveIdeStartupSettingsVisitedWhileActivated();
					controller.onJRebelConfigurationButtonClick();
				}

				final ActivationButtonActions currentActions = actions.get();

				if(currentActions != null) {
					currentActions.disposeDialog();
				}
			}
		};

		// The anonymous subclass makes disposeDialog close this dialog. The close button reads
		// Close only in the standalone context.
		final ActivationButtonActions buttonActions = new ActivationButtonActions(IDEContextType.STANDALONE.equals(controller.getIDEContext()), this, listener) {

			@Override
			public void disposeDialog() {
				dispose();
			}
		};

		actions.set(buttonActions);

		// The buttons exist before TabsController is created, so onButtonsChanged can run at any
		// point afterwards. Until it first runs, the buttons have no text.
		defaultButton = new ActivationButton(buttonActions.defaultAction);
		closeButton = new ActivationButton(buttonActions.closeAction);
		alternativeButton = new ActivationButton(buttonActions.alternativeAction);

		tabsController = new TabsController(tabbedPanel, licensingStatus, buttonActions, controller);
		tabsController.forceTabIndex(forceTabIndex);
		tabsController.createPanels();

		tabbedPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));

		add(tabbedPanel);

		setTitle("Activate JRebel");

		add(createButtonPanel(), BorderLayout.SOUTH);
		tabsController.postInit();

	}

	public void showDialog() {
		pack();
		// Place dialog at screen center
		setLocationRelativeTo(null);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				super.windowClosed(e);
			}
		});

		// Because the dialog is modal, setVisible blocks the caller until the dialog is hidden or
		// disposed.
		setVisible(true);
	}

	@Override
	public void dispose() {
		// Cleanup failures are logged and swallowed, so super.dispose still releases the window.
		try {
			if (tabsController != null) {
				tabsController.cleanup();
			}
		}
		catch(Exception e){
			log.error( e);
		}
		super.dispose();
	}

	private void initComponents() {

		tabbedPanel = new JTabbedPane();

		// Closing from the title bar disposes the dialog and so runs the cleanup in dispose;
		// Escape only hides it.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setModalityType(java.awt.Dialog.ModalityType.TOOLKIT_MODAL);
		setResizable(false);

		getContentPane().add(tabbedPanel, java.awt.BorderLayout.CENTER);

		pack();
	}

	public void setLicensingStatus(Either<String, Licensing.SDKLicenseInfo> result) {
		tabsController.setLicensingStatus(result);
	}

	public void setLicensingStatus(LicensingStatus licensingStatus) {
		tabsController.setLicensingStatus(licensingStatus);
	}

	private JPanel createButtonPanel() {
		final FlowLayout layout = new FlowLayout();
		layout.setAlignment(FlowLayout.RIGHT);
		final JPanel buttonPanel = new JPanel(layout);

		buttonPanel.add(alternativeButton);
		buttonPanel.add(closeButton);
		buttonPanel.add(defaultButton);

		return buttonPanel;
	}

	@Override
	public void onButtonsChanged() {
		defaultButton.onButtonChanged();
		closeButton.onButtonChanged();
		alternativeButton.onButtonChanged();
	}

	private class ActivationButton extends JButton {

		private static final long serialVersionUID = 5999653974299995340L;
		private final ActivationButtonActions.ActivateButtonAction activationAction;

		public ActivationButton(ActivationButtonActions.ActivateButtonAction action) {
			this.activationAction = action;
			// A click is forwarded to whatever listener the action holds at that moment, so
			// reassigning an action changes the behavior without rewiring the button. A null
			// listener makes the click do nothing.
			super.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					final ActionListener listener = activationAction.getListener();
					if (listener != null) {
						listener.actionPerformed(e);
					}
				}
			});
		}

		public void onButtonChanged() {
			super.setText(activationAction.getName());
			super.setEnabled(activationAction.isEnabled());
			super.setVisible(activationAction.isVisible());
		}
	}

	@Override
	public void onESCKeyPressing(ActionEvent e) {
		// Escape only hides the dialog and does not call dispose, so TabsController.cleanup does
		// not run on this path.
		this.setVisible(false);
	}
}
