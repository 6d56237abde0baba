/*
 * A label that finds which HTML link lies under a mouse click and passes its href to every
 * registered listener. The hit test reuses the HTML view that Swing's basic label support keeps as
 * a client property. It lays the label out again to find the text area, then maps the point to a
 * document offset whose anchor attribute holds the href.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.AttributeSet;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Label with HTML text whose &lt;a href&gt; links can be clicked; the href of a clicked link goes to
 * the link listeners.
 */
public class JHtmlLabel extends JLabel {

  private static final long serialVersionUID = 2968419027371165325L;

  public interface LinkListener {
    void onLinkActivated(@NotNull JHtmlLabel source, @NotNull String link);
  }

  /**
   * Copy-on-write, so a listener may be added while a click is being dispatched.
   */
  private final List<LinkListener> linkListeners = new CopyOnWriteArrayList<LinkListener>();

  public JHtmlLabel() {
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        String link = getLinkAt(e.getPoint());
        if (link != null) {
          for (LinkListener l : linkListeners) {
            l.onLinkActivated(JHtmlLabel.this, link);
          }
        }
      }
    });
  }

  public void addLinkListener(LinkListener listener) {
    linkListeners.add(listener);
  }

  /**
   * The href of the link drawn at the point, found in the HTML view that the label paints.
   */
  @Nullable
  private String getLinkAt(Point point) {
    // This view exists only while the text is HTML; plain text has none, so no link is found.
    View view = (View) getClientProperty(BasicHTML.propertyKey);
    if (view == null || !(view.getDocument() instanceof HTMLDocument)) {
      return null;
    }
    Rectangle iconR = new Rectangle();
    Rectangle textR = new Rectangle();
    // Repeats the label's own layout inside its insets to get the rectangle the text is painted
    // in; clicks outside it, such as on the icon, find no link.
    SwingUtilities.layoutCompoundLabel(this, getFontMetrics(getFont()), getText(), getIcon(),
        getVerticalAlignment(), getHorizontalAlignment(), getVerticalTextPosition(), getHorizontalTextPosition(),
        SwingUtilities.calculateInnerArea(this, null), iconR, textR, getIconTextGap());
    if (!textR.contains(point)) {
      return null;
    }
    int pos = view.viewToModel(point.x, point.y, textR, new Position.Bias[1]);
    // Characters inside an anchor element carry that element's attributes under HTML.Tag.A; other
    // characters have none, which gives null.
    AttributeSet anchor = (AttributeSet) ((HTMLDocument) view.getDocument()).getCharacterElement(pos)
        .getAttributes().getAttribute(HTML.Tag.A);
    return anchor == null ? null : (String) anchor.getAttribute(HTML.Attribute.HREF);
  }
}
