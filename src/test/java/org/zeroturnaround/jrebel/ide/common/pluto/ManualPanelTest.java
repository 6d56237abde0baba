/*
 * Checks the manual setup panel. Choosing a path through the instructions tree shows the matching
 * code snippet, and clearing the choice removes it. A snippet's copy icon puts its text on the
 * clipboard. The instructions container parses an indented text format into levels and step items.
 */
package org.zeroturnaround.jrebel.ide.common.pluto;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ManualPanelTest {

  /**
   * Collects every descendant of the given type, depth first and including nested containers, into
   * found and returns that same list.
   */
  private static <T> List<T> find(Container c, Class<T> type, List<T> found) {
    for (Component child : c.getComponents()) {
      if (type.isInstance(child))
        found.add(type.cast(child));
      if (child instanceof Container)
        find((Container) child, type, found);
    }
    return found;
  }

  @Test
  void choiceShowsRecordStepsWithMacroDefaults() throws Exception {
    ManualPanel panel = new ManualPanel(700, new PlutoInfoContainer(PlutoUtils.readResource("manual_cli.txt")), null, null);
    panel.selectPath("Java 8", "Standalone application", "Windows");
    // An empty task run and awaited on the event thread lets any work the selection queued there
    // finish first.
    SwingUtilities.invokeAndWait(() -> { });

    assertArrayEquals(new String[] { "Java 8", "Standalone application", "Windows" }, panel.getSelectedPath());
    List<CodeSnippetPanel> snippets = find(panel, CodeSnippetPanel.class, new ArrayList<>());
    assertEquals(1, snippets.size());
    String code = snippets.get(0).getText();
    assertTrue(code.startsWith("set REBEL_JAR=[/path/to/]jrebel.jar\njava -Xbootclasspath/p:[/path/to/]jrebel-bootstrap.jar"), code);

    // A single null path clears the selection, after which no snippet remains.
    panel.selectPath((String) null);
    SwingUtilities.invokeAndWait(() -> { });
    assertTrue(find(panel, CodeSnippetPanel.class, new ArrayList<>()).isEmpty());
  }

  @Test
  void copyIconPutsSnippetOnClipboard() throws Exception {
    CodeSnippetPanel snippet = new CodeSnippetPanel("java -jar app.jar", false);
    JLabel copy = find(snippet, JLabel.class, new ArrayList<>()).get(0);
    for (MouseListener l : copy.getMouseListeners())
      l.mouseClicked(new MouseEvent(copy, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));

    assertEquals("java -jar app.jar\n", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
  }

  @Test
  void containerReadsLevelsJoinsCodeLinesAndMissesUnknownPaths() {
    // Each level is indented two more spaces. Lines under a step that start with "> " are code,
    // with the marker stripped, so ">   b" keeps two spaces. Consecutive code lines are joined
    // with newlines, other lines are text, and lines starting with # are comments.
    PlutoInfoContainer c = new PlutoInfoContainer("# comment\nJ1\n  S1\n    Linux\n      Step\n        > a\n        >   b\n        text\n"
        + "J2\n  S2\n    Linux\n    Mac\n");

    // Level 3 holds the OS names: Linux appears under both paths but is listed once.
    assertEquals(List.of("Linux", "Mac"), new ArrayList<>((java.util.Collection<String>) c.extractUniqueNames(c.getRoot(), 3)));
    PlutoInfoContainer.Record step = c.findForPath("J1", "S1", "Linux", "Step");
    List<StepParser.Result> items = new ArrayList<>();
    step.getItems().forEach(items::add);
    assertEquals(StepParser.Type.CODE, items.get(0).getType());
    assertEquals("a\n  b", items.get(0).getText());
    assertEquals(StepParser.Type.TEXT, items.get(1).getType());
    // A path that is not in the tree gives null.
    assertNull(c.findForPath("J1", "S2"));
  }
}
