/*
 * Lets the user pick a Java version, a target environment and an OS from three combo boxes, and
 * shows the matching instructions as a vertical stack of components in a scroll pane. Choosing a
 * Java version refills the environment combo from the data container. Choosing an environment or
 * OS looks up the record for the three selections and rebuilds the stack through
 * PlutoComponentConverter. An optional Customer gets a hook before each rebuild, adds its own
 * components around the records, and supplies the property values and theme passed to the
 * converter. The panel's width is held to the maximum given at construction.
 */
package org.zeroturnaround.jrebel.ide.common.pluto;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public class ManualPanel extends JPanel
{
    /**
	 * Show a HTML text in scrollable component.<br/>
	 * select of jdk-way currently go here
	 */
	private static final long serialVersionUID = -5649029190523181171L;

	/**
	 * These prompt strings are added as entry 0 of each combo, and getSelectedStringOrNull treats
	 * index 0 as no choice.
	 */
	public static final String SELECT_JDK="Select Java version";

	public static final String SELECT_SERVER="Target environment";

	public static final String SELECT_OS="Select OS";

	/**
	 * Vertical gap before each step inside a record. GAP_BETWEEN_RECORDS goes before each record
	 * and each customer component.
	 */
	public static final int GAP_BETWEEN_ITEMS = 10;

	public static final int GAP_BETWEEN_RECORDS = 16;
   
	private final PlutoInfoContainer dataSource;
	
	/**
	 * When non-null, the OS combo is hidden and this value replaces the OS selection in every
	 * lookup.
	 */
	private final String preselectedOsId;

	private final Customer customer;

	private final JPanel singlePanel;

	/**
	 * Width cap applied by reshape and reported by getMaximumSize. The height is unbounded.
	 */
	private final Dimension  maxSize;

	/**
	 * Placeholders handed to the converter as properties. The name is the key, and the default
	 * fills in whenever the customer's properties lack that key.
	 */
	public enum Macros{
		JREBEL_BASE("jrebel.base","[/USER_HOME/].jrebel"),
		JREBEL_JAR_FOLDER("jrebel.home.jar","/FOLDER.WHERE.JREBEL.JAR/"),
		JAVA_EXTRA_OPTIONS("java.extra.options",""),
		JAVA_EXTRA_OPTIONS_D("java.extra.options.d",""),
		JREBEL_JAR_FULL_PATH("jrebel.path.to.jar","[/path/to/]jrebel.jar"),
		JREBEL_BOOTSTRAP_PATH("jrebel.path.to.bootstrap","[/path/to/]jrebel-bootstrap.jar"),
		;

		private final String name;
		private final String defaultValue;

		private Macros(String name,String defaultValue){
			this.name=name;
			this.defaultValue=defaultValue;
		}

		public String getDefault(){
			return defaultValue;
		}

		public String getName(){
			return name;
		}
	};

	@Override
	public void reshape(int x, int y, int width, int height) {
		// Clamps every width the parent layout assigns, so a wider container cannot stretch the
		// panel past maxWidth. The height passes through unchanged.
		super.reshape(x, y, Math.min(width, maxSize.width), height);
	}
	
	@Override
	public Dimension getMaximumSize() {
		return maxSize;
	}

	/**
	 * Holds the instruction stack: it stretches its children to the viewport width and scrolls
	 * only vertically.
	 */
	private static final class JScrollablePanel extends JPanel implements Scrollable {
		private static final long serialVersionUID = -8931459700448164529L;

		public JScrollablePanel() {
			LayoutManager stackLayout=new LayoutManager() {
				
				@Override
				public void removeLayoutComponent(Component c) {
				}
				
				@Override
				public Dimension preferredLayoutSize(Container parent) {
					// Sums the preferred heights of the visible children and takes the widest
					// preferred width, then adds the insets. Hidden children take no space.
					java.awt.Insets insets = parent.getInsets();
					Dimension pref=new Dimension(0,0);
					
					int c = parent.getComponentCount();
					for (int i = 0; i < c ; i++) {
						Component m = parent.getComponent(i);

						if (m.isVisible()) {
						    Dimension componentPreferredSize = parent.getComponent(i).getPreferredSize();
						    pref.height+=componentPreferredSize.height;
						    pref.width = Math.max(pref.width, componentPreferredSize.width);
                        }
                    }
					pref.width+=insets.left + insets.right;
					pref.height+=insets.top + insets.bottom;
					
					return pref;
				}
				
				@Override
				public Dimension minimumLayoutSize(Container parent) {
					// The minimum keeps the full preferred height so the stack is never squeezed
					// vertically; only the width may drop to 100.
					return new Dimension(100,preferredLayoutSize(parent).height);
				}
				
				@Override
				public void layoutContainer(Container parent) {
					// Stacks visible children top to bottom, giving each the full inner width and
					// its own preferred height. Each child starts where the previous one ends.
					java.awt.Insets insets = parent.getInsets();

					final Dimension size = parent.getSize();
					int width = size.width - insets.left - insets.right;
					int height = insets.top;


					int c = parent.getComponentCount();
					
					for (int i = 0; i < c ; i++) {
						Component m = parent.getComponent(i);

						if (m.isVisible()) {
							m.setBounds(insets.left, height, width, m.getPreferredSize().height);

							height+=m.getSize().height;
						}
					}
				}
				
				@Override
					public void addLayoutComponent(String name, Component c) {
					}

				};
				
			setLayout(stackLayout);
		}

		@Override
		public Dimension getMinimumSize() {
			// A zero minimum lets the enclosing layout shrink the panel freely; the stack layout's
			// minimumLayoutSize is bypassed here.
			return new Dimension(0,0);
		}

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 10;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			// A page scroll moves one visible extent less 10 pixels, so 10 pixels of the previous
			// page stay in view. A 300-pixel-high view scrolls 290.
			return orientation == SwingConstants.VERTICAL?visibleRect.height-10:visibleRect.width-10;
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			// Tracking the width but not the height makes the content wrap to the viewport width
			// and scroll only vertically, which matches the disabled horizontal bar.
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			return false;
		}

	}
		
	
	public ManualPanel(final int  maxWidth, final PlutoInfoContainer container, final String osName, final Customer customer) {
        // initComponents must run first, because it creates the combos and the scroll pane used
        // below and attaches their listeners.
        initComponents();
		singlePanel = new JScrollablePanel();
		
		// Uses the same background as the stack, with a transparent viewport, so the stack blends
		// into the scroll pane.
		InfoScrollPane.setBackground(singlePanel.getBackground());
		InfoScrollPane.setViewportBorder(null);
		InfoScrollPane.getViewport().setOpaque(false);
		InfoScrollPane.setViewportView(singlePanel);
		
		InfoScrollPane.setMaximumSize(new Dimension(maxWidth, 32768));
		InfoScrollPane.setMinimumSize(new Dimension(100, 100));
		
		maxSize=new Dimension(maxWidth, Integer.MAX_VALUE);
		// The customer, the preset OS and the data source are set before the combos are refilled.
		// Adding and selecting items can fire the action listeners, which read these fields.
		this.customer=customer;

		
		preselectedOsId=osName;
		dataSource=container;
		// With a preset OS, only the JDK and environment combos are shown.
		if (osName!=null) {
			comboOS.setVisible(false);
		}
		
		{
			// Replaces the placeholder entries with the prompt, followed by the distinct names
			// that extractUniqueNames returns for depth 1 of the root. The OS combo below uses
			// depth 3.
			comboJDK.removeAllItems();

			comboJDK.addItem(SELECT_JDK);
			for (String r : dataSource.extractUniqueNames(dataSource.getRoot(), 1))
				comboJDK.addItem(r);

			comboJDK.setSelectedItem(SELECT_JDK);
		}
		{
			comboOS.removeAllItems();

			comboOS.addItem(SELECT_OS);
			for (String r : dataSource.extractUniqueNames(dataSource.getRoot(), 3))
				comboOS.addItem(r);

			comboOS.setSelectedItem(SELECT_OS);
		}

		doLayout();
	}

	/**
	 * Looks up the record for the JDK, environment and OS selections (or the preset OS when given)
	 * and rebuilds the stack. Prompt strings are passed as they are, and a null result leaves the
	 * stack empty.
	 */
	private void selectForCurrent() {
		/*
		 * NB! yes, we selected "third-level" here,
		 * but this is process of smart selection of first-> second-> third
		 */
		
		PlutoInfoContainer.Record record =
				dataSource.findForPath(
						(String)comboJDK.getSelectedItem(),
						(String)comboServer.getSelectedItem(),
						preselectedOsId==null?(String)comboOS.getSelectedItem():preselectedOsId
					);

		// Passes the record's own name as the OS argument for the customer's properties.
		fillPanelForRecord(
				record
				,record==null?null:record.getName());
	}

	private void fillPanelForRecord(PlutoInfoContainer.Record record, final String selectedOs)
	{
		// beforeSection runs on every rebuild, even when the record is null, and then all children
		// are cleared.
		if (customer!=null) {
			customer.beforeSection();
		}
		
		singlePanel.removeAll();

		if (record!=null) {
			
			final Properties propertiesFromCustomer = customer==null?null:customer.getPropertiesFormattedForOS(record, selectedOs);

			// When the customer returned a Properties object, the defaults are added into that
			// same object. Keys it already has keep its values.
			final Properties props=propertiesFromCustomer==null?new Properties():propertiesFromCustomer;
			for (Macros m : Macros.values())
				if (!props.containsKey(m.name))
					props.setProperty(m.getName(), m.getDefault());

			// One counter numbers the customer components and the records in a single sequence.
			int index=0;
				
			if (customer!=null) {
				// Asks for leading components with index 1, 2 and so on until one call returns
				// null. The decrement then undoes that null call so the records continue the
				// count: two leading components give calls 1, 2 and 3, and the first record is
				// labeled "*3.* ".
				while(true) {
					final JComponent compo = customer.onStartOfSection(record, ++index);
					if (compo!=null) {
						singlePanel.add(Box.createVerticalStrut(GAP_BETWEEN_RECORDS));
						singlePanel.add(compo);
					} else {
						break;
					}
				}
				index--;
			}
		
			// Each record gets a numbered prefix such as "*1.* ", followed by its steps without
			// numbers and with smaller gaps. Both go through the converter, which gets the dark
			// theme only when a customer reports one.
			for(PlutoInfoContainer.Record item:record.getRecords()) {
				final JComponent itemCompo = PlutoComponentConverter.getInstance()
						.convert(item.getParsed(),  "*"+Integer.toString(++index)+".* ", customer!=null&&customer.isDarkTheme(), props);
				itemCompo.setAlignmentX(LEFT_ALIGNMENT);

				singlePanel.add(Box.createVerticalStrut(GAP_BETWEEN_RECORDS));
				singlePanel.add(itemCompo);

				for(StepParser.Result r:item.getItems()) {
					final JComponent compo = PlutoComponentConverter.getInstance().convert(r, null, customer!=null&&customer.isDarkTheme(), props);
					compo.setAlignmentX(LEFT_ALIGNMENT);

					singlePanel.add(Box.createVerticalStrut(GAP_BETWEEN_ITEMS));
					singlePanel.add(compo);
				}
			}
			
			
			// Trailing components continue the same numbering after the last record, again until
			// the customer returns null.
			if (customer!=null) {
				while(true) {
					final JComponent compo = customer.onEndOfSection(record, ++index);
					if (compo!=null) {
						singlePanel.add(Box.createVerticalStrut(GAP_BETWEEN_RECORDS));
						singlePanel.add(compo);
					} else {
						break;
					}
				}
			}
			
			// Adds padding below the last component.
			singlePanel.add(Box.createVerticalStrut(20));
		}
		// The children changed, so revalidate recomputes the scroll extent, and the layout and
		// repaint then apply it now.
		singlePanel.revalidate();
		singlePanel.doLayout();
		singlePanel.repaint();
	}
	
	
	public void setectJDK(String jdk) {
		comboJDK.setSelectedItem(jdk);
	}
	
	/**
	 * Each flag gates one combo's listener. While a flag is false, a selection change in that
	 * combo triggers no update.
	 */
	private volatile boolean allowActionForJDK=true;
	private volatile boolean allowActionForServer=true;
	private volatile boolean allowActionForOS=true;

	/**
	 * Host hooks. beforeSection runs on each rebuild. onStartOfSection and onEndOfSection are
	 * called with rising indexes until they return null. isDarkTheme chooses the converter theme.
	 * getPropertiesFormattedForOS supplies values for the Macros keys.
	 */
	public interface Customer{
		void beforeSection();
		JComponent onStartOfSection(PlutoInfoContainer.Record record, int index);
		JComponent onEndOfSection(PlutoInfoContainer.Record record, int index);

		boolean isDarkTheme();

		Properties getPropertiesFormattedForOS(PlutoInfoContainer.Record record, String preselectedOSid);
	}
	
    /**
     * Builds the combo row and the scroll pane with GroupLayout and wires each combo to its
     * handler. The "Item n" models are placeholders until the constructor and updateServerList
     * refill them.
     */
    private void initComponents()
    {
        panelCombo = new JPanel();
        comboJDK = new JComboBox<String>();
        comboServer = new JComboBox<String>();
        comboOS = new JComboBox<String>();
        InfoScrollPane = new JScrollPane();

        setBorder(BorderFactory.createEmptyBorder( 1, 1, 1, 1));
        setAlignmentX(0.0F);
        setAlignmentY(0.0F);

        panelCombo.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));

        comboJDK.setModel(new DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        comboJDK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt)
            {
                comboJDKActionPerformed(evt);
            }
        });

        comboServer.setModel(new DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        comboServer.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt)
            {
                comboServerActionPerformed(evt);
            }
        });

        comboOS.setModel(new DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        comboOS.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt)
            {
                comboOSActionPerformed(evt);
            }
        });

        GroupLayout panelComboLayout = new GroupLayout(panelCombo);
        panelCombo.setLayout(panelComboLayout);
        // The three combos share the row, each with minimum 0, preferred 212 and maximum 32767, so
        // they grow and shrink together.
        panelComboLayout.setHorizontalGroup(panelComboLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelComboLayout.createSequentialGroup().addComponent(comboJDK, 0, 212, 32767)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(comboServer, 0, 212, 32767)
                .addGap(6, 6, 6).addComponent(comboOS, 0, 212, 32767).addGap(1, 1, 1)));
        // Leaves a 20-pixel gap above the combos, which keep their preferred height.
        panelComboLayout.setVerticalGroup(panelComboLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelComboLayout.createSequentialGroup().addGap(20, 20, 20)
                .addGroup(panelComboLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(comboJDK, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                        GroupLayout.PREFERRED_SIZE).addComponent(comboServer, GroupLayout.PREFERRED_SIZE,
                        GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(comboOS,
                        GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))));

        InfoScrollPane.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        // With the horizontal bar disabled and removed, wide content has to fit by wrapping, which
        // the stack's width tracking provides.
        InfoScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        InfoScrollPane.setHorizontalScrollBar(null);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
            layout.createSequentialGroup()
                .addGroup(
                    layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(InfoScrollPane)
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(panelCombo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, 32767).addGap(6, 6, 6)))
                .addContainerGap()));

        // The scroll pane takes all the remaining height beneath the combo row.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
            layout.createSequentialGroup()
                .addComponent(panelCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                    GroupLayout.PREFERRED_SIZE).addGap(0, 0, 0)
                .addComponent(InfoScrollPane, GroupLayout.DEFAULT_SIZE, 39, 32767)));
    }

    private void comboServerActionPerformed(ActionEvent evt)
    {
        if (allowActionForServer) 
        	selectForCurrent();
    }
    
    private void comboJDKActionPerformed(ActionEvent evt)
    {
        // A JDK change only refills the environment combo. That refill can in turn fire the
        // environment listener, which rebuilds the stack.
        if (allowActionForJDK) 
        	updateServerList();
    }

    private void comboOSActionPerformed(ActionEvent evt)
    {
    	if (allowActionForOS) 
    		selectForCurrent();
    }

    
    private void updateServerList() {
		String jdk = (String)comboJDK.getSelectedItem();
		
		// The environment combo stays empty when findForPath returns null for the chosen JDK.
		// Otherwise it gets the prompt and the distinct depth-1 names under that record.
		comboServer.removeAllItems();
		
		PlutoInfoContainer.Record rec = dataSource.findForPath(jdk);
		if (rec!=null) {
			comboServer.addItem(SELECT_SERVER);
			for (String s : dataSource.extractUniqueNames(rec, 1))
				comboServer.addItem(s);
			comboServer.setSelectedItem(SELECT_SERVER);
		}
		
    }
    
    private String getSelectedStringOrNull(JComboBox comboBox) {
    	// Index 0 holds the prompt, and -1 means nothing is selected, so both give null. An empty
    	// environment combo also gives null.
    	int index = comboBox.getSelectedIndex();
		return (index<=0)?null:(String)comboBox.getSelectedItem();
	}
    
	/**
	 * public way to get SELECTED tags
	 * @return array of all selected tags
	 */
	public String[] getSelectedPath() {
		// The order is JDK, environment, OS, and each entry is null while its prompt is selected.
		// The OS combo is read even when it is hidden.
		return new String[]{
				getSelectedStringOrNull(comboJDK),
				getSelectedStringOrNull(comboServer),
				getSelectedStringOrNull(comboOS),
		};
	}
	/**
	 * public way to select items in combos
	 * @param items
	 */
	public void selectPath(final String... items) {
        // Items apply in the order JDK, environment, OS. Choosing the JDK first lets its listener
        // refill the environment list before the environment is chosen. A null item selects the
        // prompt, and entries past the third are ignored.
        SwingUtils.safeSwingOperation(new Runnable()
		{
			@Override
			public void run()
			{
				for(int i=0;i<items.length && i<3;i++) {
					switch(i) {
					case 0:{ comboJDK.setSelectedItem(items[i]==null?SELECT_JDK:items[i]);break;}
					case 1:{ comboServer.setSelectedItem(items[i]==null?SELECT_SERVER:items[i]);break;}
					case 2:{ comboOS.setSelectedItem(items[i]==null?SELECT_OS:items[i]);break;}
					}
				}
			}
	    });
	}
    
    public static void main(String ... args) {
        try
        {
            // Tries the GTK look and feel for this demo. If setting it fails, the stack trace is
            // printed and the current look and feel stays.
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.gtk.GTKLookAndFeel");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    	
		JFrame frame = new JFrame("TEST");
		
		// With no preset OS and no customer, all three combos show and the light theme is used.
		ManualPanel mp = new ManualPanel(700, new PlutoInfoContainer(PlutoUtils.readResource("manual_cli.txt")), null, null);
		
		frame.setContentPane(mp);
		
		frame.setSize(850, 400);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.doLayout();
		frame.setVisible(true);
		
	}

    

    // Variables declaration - do not modify
    private JScrollPane InfoScrollPane;
    private JComboBox comboJDK;
    private JComboBox comboOS;
    private JComboBox comboServer;
    private JPanel panelCombo;
    // End of variables declaration
}
