/*
 * Selects all the text of a component when it gains focus, so typing replaces the filled-in value;
 * attach it only to JTextComponent instances, because of the cast.
 */
package mm.picolan.gui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/** Gestione selectAll su TextComponent */
public final class FocusSelectAllAdapter extends FocusAdapter {
  public static FocusSelectAllAdapter singleton=new FocusSelectAllAdapter();
  @Override
  public void focusGained(FocusEvent e) { 
    javax.swing.text.JTextComponent jt=(javax.swing.text.JTextComponent)e.getComponent();
    jt.selectAll(); 
  }
}
