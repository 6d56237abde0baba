package org.zeroturnaround.jrebel.ide.common.pluto;

import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JEditorPane;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Turns a parsed guide entry into a component: a text (*bold* parts bold) or a
 * {@link CodeSnippetPanel}. "${name}" is replaced by the macro of that name.
 */
public class PlutoComponentConverter {

	private static final PlutoComponentConverter INSTANCE = new PlutoComponentConverter();

	public static PlutoComponentConverter getInstance() {
		return INSTANCE;
	}

	/**
	 * @param numberPrefix put before a text, such as "*3.* "; may be null
	 */
	public JComponent convert(StepParser.Result r, String numberPrefix, boolean darkTheme, Properties macros) {
		String text = r.getText();
		for (String name : macros.stringPropertyNames())
			text = text.replace("${" + name + "}", macros.getProperty(name));

		if (r.getType() == StepParser.Type.CODE)
			return new CodeSnippetPanel(text, darkTheme);

		String html = StringEscapeUtils.escapeHtml((numberPrefix == null ? "" : numberPrefix) + text)
				.replaceAll("\\*(.+?)\\*", "<b>$1</b>");
		JEditorPane pane = new JEditorPane("text/html", "<html><body>" + html + "</body></html>");
		pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		pane.setEditable(false);
		pane.setOpaque(false);
		return pane;
	}
}
