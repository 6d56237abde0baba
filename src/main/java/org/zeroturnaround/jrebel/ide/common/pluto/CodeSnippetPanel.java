/*
 * Shows a read-only code snippet in a scrollable text pane with a copy icon beside it, and colors
 * the snippet token by token. The constructor loads the trimmed text and lays out the pane and the
 * icon. It then runs highlight over the document, using a pattern built once in the static block,
 * and sizes the panel from the line count. Hovering over the icon swaps its image, and clicking it
 * copies the pane's current text to the system clipboard.
 */
package org.zeroturnaround.jrebel.ide.common.pluto;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.plaf.ComponentUI;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.zeroturnaround.jrebel.ide.common.utils.Icons;

/**
 * code snippet panel with copy to clipboard.
 *
 */
public class CodeSnippetPanel extends JPanel{
	private static final long serialVersionUID = 6196261748557179082L;

	/*
	 * COLORS:
	 * 	BACKGROUND
	 * 	STRINGS
	 * 	VARIABLES (-1 -2 param names, etc)
	 * 	KEYWORDS
	 * 	OTHER
	 */
    private static final int COLOR_BACKGROUND   = 0;
    private static final int COLOR_STRING	 	= 1;
    private static final int COLOR_VAR			= 2;
    private static final int COLOR_KEYWORD		= 3;
    private static final int COLOR_OTHER	 	= 4;
	
    private static final Color[] THEME_LIGHT = new Color[]{
    	Color.white,
    	new Color( 0x785589, false), 
    	new Color( 0x3F7CAC, false),
    	new Color( 0x337357, false),
    	new Color( 0x333333, false),
    };
    private static final Color[] THEME_DARK = new Color[]{
    	new Color( 0xACACAE ),
    	new Color( 0x785589, false), 
    	new Color( 0x3F7CAC, false),
    	new Color( 0x337357, false),
    	new Color( 0x333333, false),
    };

    
    private  static final ImageIcon CC_NO_ACTIVE = Icons.getIcon("copy_black");
    private  static final ImageIcon CC_ACTIVE = Icons.getIcon("copy_green");
    private final JLabel copyLabel;
	private final JTextPane  textPane;
	
	
    /**
     * These whitespace-separated words are the ones highlight marks as keywords. Each word becomes
     * one literal alternative of group 1 in COMMANDS_PATTERN.
     */
    private static final String COMMANDS="ant devmode $JAVA_OPTS -XX: -XX:MaxPermSize -Xms -Xmx %REBEL_HOME% $JAVA_OPTS "
    		+ "$OC4J_JVM_ARGS %JAVA_OPTS% -javaagent: @echo echo set call export run #!/bin/bash off on if then else java.exe java";
	
    private static final Pattern COMMANDS_PATTERN;
    
    
    static {
    	// Builds alternatives such as \Q-Xms\E|\Q-Xmx\E. The quoting makes $, %, #, ! and : match
    	// literally rather than as regex syntax. The words are tried in listed order, so when one
    	// word is a prefix of another, the earlier one wins at a given position.
    	StringBuilder buffer = new StringBuilder();
    	for (String str : COMMANDS.split("\\s")) {
    		if (buffer.length()>0)
    			buffer.append('|');
    		
    		buffer.append("\\Q").append(str).append("\\E");
    	}
    		
    	// Four alternatives are tried in order at each position: group 1 is a listed word, group 2
    	// is the text between double quotes (quotes excluded), group 3 is a token followed by
    	// optional spaces and '=', and group 4 is any other run without whitespace, '=' or quotes.
    	// For export JAVA_OPTS="-Xmx1g", export hits group 1, JAVA_OPTS hits group 3 and -Xmx1g
    	// hits group 2, while the '=' and the quotes stay unstyled.
    	COMMANDS_PATTERN=Pattern.compile("(?<=\\b|\\W)?("+buffer.toString()+")|[\\\"](.*?)[\\\"]|\\b([^\\s=\\\"\\']+?)\\s*(?=\\=)|([^\\s=\\\"\\']+)");
    }
    
    /**
     * panel constructor
     * @param snippetText to show
     * @param darkTheme whether to use the dark color scheme
     */
	public CodeSnippetPanel(String snippetText, boolean darkTheme){
		// The appended newline counts as a line break, and lines starts at 1. So "a\nb" becomes
		// "a\nb\n" and gives lines = 3, which feeds the minimum height below.
		snippetText=snippetText.trim()+'\n';
		int lines = 1;
		for (char c : snippetText.toCharArray()) 
			if (c=='\n') 
				lines++;
		
	
		setBorder(BorderFactory.createEmptyBorder());
    	setLayout( new GridBagLayout() );
    	
    	GridBagConstraints gbc = new GridBagConstraints();

    	gbc.gridx = 0;
    	gbc.gridy = 0;
		gbc.fill=GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.CENTER;	
		// This huge weight, set against the label's 1.0, gives almost all spare width to the
		// scroll pane, so the icon column stays narrow.
		gbc.weightx=1e6;
	    
    	
    	copyLabel=new JLabel(CC_NO_ACTIVE);
    	copyLabel.setVerticalAlignment(SwingConstants.TOP);
    	copyLabel.setHorizontalAlignment(SwingConstants.LEFT);
    	// Hovering swaps between the two icons, and a click copies the text.
    	copyLabel.addMouseListener(new MouseAdapter() {
    		@Override
    		public void mouseExited(MouseEvent e) {
    			copyLabel.setIcon(CC_NO_ACTIVE);
    		}
    		
    		@Override
    		public void mouseEntered(MouseEvent e) {
    			copyLabel.setIcon(CC_ACTIVE);
    		}
    		
    		@Override
    		public void mouseClicked(MouseEvent e) {
    			doCopy();			
    		}
		});
    	copyLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    	copyLabel.setToolTipText("Copy to clipboard");
    	
		// The pane wraps to the viewport only while its unwrapped preferred width fits the parent.
		// Once the text is wider, it returns false and the scroll pane shows a horizontal bar
		// instead. With no parent yet, it tracks the width.
		textPane = new JTextPane(){

			private static final long serialVersionUID = -1309476113717086242L;
			
			@Override
	 		public boolean getScrollableTracksViewportWidth()
	 		{
				Component parent = getParent();
				ComponentUI ui = getUI();

				return parent == null || (ui.getPreferredSize(this).width <= parent.getSize().width);
	 		}
		};
		
		// The text must be in the document before highlight runs, because highlight styles ranges
		// of the existing content. Setting the caret to 0 keeps the view at the top.
		textPane.setStyledDocument(new DefaultStyledDocument());
		textPane.setText(snippetText);
		textPane.setEditable(false);
		textPane.setCaretPosition(0);
		
		JScrollPane spane = new JScrollPane( textPane );
		

		add(spane, gbc);
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		add( copyLabel, gbc );

		int fontHeight = textPane.getFontMetrics( textPane.getFont() ).getHeight();
		
		highlight( textPane, darkTheme );
		
		// The height is one font line per counted line, plus 25, plus the horizontal bar, capped
		// at 250. With a 16-pixel font, 3 lines and a 15-pixel bar, this gives 48 + 25 + 15 = 88.
		textPane.setMinimumSize(new Dimension( 50, Math.min(( ((fontHeight*lines)+25)+spane.getHorizontalScrollBar().getPreferredSize().height), 250) ));
		spane.setMinimumSize( textPane.getMinimumSize()) ;
		
		setMinimumSize(new Dimension( 100, Math.min(( ((fontHeight*lines)+25)+spane.getHorizontalScrollBar().getPreferredSize().height), 250) ));

		doLayout();
	}
	
	/**
	 * Returns the shown text, which is the trimmed input plus one trailing newline.
	 */
	public String getText(){
		return textPane.getText();
	}
    
	/**
	 * simple css aux func
	 */
    private static AttributeSet makeAttributeSet(Font font, Color foreground, boolean bold, boolean italic) {
        SimpleAttributeSet result = new SimpleAttributeSet();
        StyleConstants.setForeground(result, foreground);
        StyleConstants.setBold(result, bold);
        StyleConstants.setItalic(result, italic);
        StyleConstants.setFontFamily(result, font.getFamily());
        StyleConstants.setFontSize(result, font.getSize());
        return result;
    }
    
    
    /**
     * do actual highlight itself with color scheme
     * NB! edit THEME_LIGHT or THEME_DARK if need changing of colors
     * @param pane
     * @param darkTheme
     */
    private static void highlight(JTextPane pane, boolean darkTheme) {
    	// The theme supplies the background and four token colors, and only keywords are bold.
    	// Each match styles just its own capturing group with replace=false, which merges into the
    	// existing attributes. Text that no group covers keeps the document's default style.
    	Color[] theme = (darkTheme?THEME_DARK:THEME_LIGHT);
    	
    	pane.setBackground(theme[COLOR_BACKGROUND]);
    	
		StyledDocument sd = pane.getStyledDocument();
    	Font fnt = pane.getFont();
		
		
		AttributeSet otherAttr = 	makeAttributeSet(fnt, theme[COLOR_OTHER], false, false);
		AttributeSet keywordAttr = 	makeAttributeSet(fnt, theme[COLOR_KEYWORD], true, false);
		AttributeSet strAttr = 		makeAttributeSet(fnt, theme[COLOR_STRING], false, false);
    	AttributeSet varAttr = 		makeAttributeSet(fnt, theme[COLOR_VAR], false, false);
		Matcher cmd;
		try {
			// the document's own text: getText() puts back "\r\n" breaks, which shifts the offsets
			cmd = COMMANDS_PATTERN.matcher(sd.getText(0, sd.getLength()));
		} catch (BadLocationException e) {
			// If the text cannot be read, the pane keeps its theme background but gets no token
			// colors.
			return;
		}

		while (cmd.find()) {
			if (cmd.group(1) != null) {
				sd.setCharacterAttributes(cmd.start(1), cmd.end(1)-cmd.start(1), keywordAttr, false);
			} else if (cmd.group(2) != null) {
				sd.setCharacterAttributes(cmd.start(2), cmd.end(2)-cmd.start(2), strAttr, false);
			} else if (cmd.group(3) != null) {
				sd.setCharacterAttributes(cmd.start(3), cmd.end(3)-cmd.start(3), varAttr, false);
			} else if (cmd.group(4) != null) {
				sd.setCharacterAttributes(cmd.start(4), cmd.end(4)-cmd.start(4), otherAttr, false);
			}
		}
    }

    private void doCopy()
	{
	   // Copies the pane's whole text, including the newline added in the constructor. A null
	   // owner means nothing is told when other content later replaces the clipboard contents.
	   Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	    
	   clipboard.setContents(
	      new StringSelection(textPane.getText()),
	      null
	   );
	}
}
