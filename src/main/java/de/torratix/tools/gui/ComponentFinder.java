package de.torratix.tools.gui;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * Collects components of a given type below a container, walking the tree depth first.
 */
public final class ComponentFinder {

  private static Set ignoredMethods;

  // ----------------------------------------------------------------------
  // Static initialisation
  // ----------------------------------------------------------------------

  static {
      ignoredMethods = new HashSet();
      ignoredMethods.add("getFocusCycleRootAncestor");
      ignoredMethods.add("getAccessibleContext");
      ignoredMethods.add("getColorModel");
      ignoredMethods.add("getGraphics");
      ignoredMethods.add("getGraphicsConfiguration");
  }

  // ----------------------------------------------------------------------
  // Public static final methods
  // ----------------------------------------------------------------------

  /**
   * Erzeugt eine Liste aller Components einer Container-Komponente, die von der Klasse
   * 'componentClass' sind.
   * 
   * @param componentClass Klasse
   * @param parentContainer Container
   * @return Liste mit allen gefundenen Komponenten des angegebenen Typs
   */

  public static List findComponents(Class componentClass, JFileChooser parentContainer) {
      // Always passes true, so found components are searched too.
      return findComponents(componentClass, parentContainer, true);
  }

  /**
   * Erzeugt eine Liste aller Components eines Containers, die von der Klasse
   * 'componentClass' sind. Gefundene Komponenten werden nur dann weiter
   * durchsucht, wenn bDeep gesetzt ist.
   * 
   * @param componentClass Klasse
   * @param parentContainer Container
   * @return Liste mit Komponenten
   */

  private static List findComponents(Class componentClass, Container parentContainer,
          boolean bDeep) {
      List components = new ArrayList();

      // A match is added before anything found inside it, giving depth-first order. An empty
      // container gives an empty list, never null.
      for (int ix = 0, nx = parentContainer.getComponentCount(); ix < nx; ix++) {
          Component component = parentContainer.getComponent(ix);

          Class cls = component.getClass();
          // isAssignableFrom also matches subclasses of componentClass.
          if (componentClass.isAssignableFrom(cls))
              components.add((JComponent) componentClass.cast(component));

          if (bDeep || !componentClass.isAssignableFrom(cls))
              components.addAll(findComponents(componentClass, (Container) component,
                      bDeep));
      }

      return components;
  }

}
