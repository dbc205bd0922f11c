/*
 * Describes ProgressBar to JavaBeans introspection. It supplies a bean descriptor, property
 * descriptors for value, minimum and maximum, and a 16x16 color icon taken from "progressbar.gif".
 * Each call builds new objects.
 */
package com.inet.report.beans;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import javax.swing.ImageIcon;

public class ProgressBarBeanInfo extends SimpleBeanInfo {

  /**
   * Serves as the descriptor target and as the anchor that resolves the icon resource relative to
   * the class's package.
   */
  private static Class beanClass = ProgressBar.class;

  /**
   * @see java.beans.BeanInfo#getBeanDescriptor()
   */
  @Override
  public BeanDescriptor getBeanDescriptor() {
    BeanDescriptor beanDescriptor = new BeanDescriptor(beanClass);
    beanDescriptor.setName("com.inet.report.beans.ProgressBar");
    beanDescriptor.setDisplayName("Example progressbar");
    beanDescriptor.setShortDescription("A simple progressbar showing a value in relation to a set min/max value.");
    return beanDescriptor;
  }

  /**
   * @see java.beans.BeanInfo#getPropertyDescriptors()
   */
  @Override
  public PropertyDescriptor[] getPropertyDescriptors() {
    try {
      // Each property name maps by convention to the matching int getter and setter on
      // ProgressBar, for example getMaximum and setMaximum.
      PropertyDescriptor property1 = new PropertyDescriptor("maximum", beanClass);
      property1.setDisplayName("The maximum value of the progressbar");

      PropertyDescriptor property2 = new PropertyDescriptor("minimum", beanClass);
      property2.setDisplayName("The minimum value of the progressbar");

      PropertyDescriptor property3 = new PropertyDescriptor("value", beanClass);
      property3.setDisplayName("The current value of the progressbar");

      // The array lists value first, then minimum, then maximum. fillFromLeft has no descriptor
      // here.
      return new PropertyDescriptor[] { property3, property2, property1 };
    } catch (IntrospectionException ex) {
      // Unlike the other bean infos in this package, the original IntrospectionException is
      // attached as the cause, so its stack trace survives alongside the message.
      Error error = new Error(ex.toString());
      error.initCause(ex);
      throw error;
    }
  }

  /**
   * @see java.beans.BeanInfo#getIcon(int)
   */
  @Override
  public Image getIcon(int iconKind) {
    switch (iconKind) {
    case BeanInfo.ICON_COLOR_16x16:
      // getResource resolves "progressbar.gif" relative to the package of ProgressBar.
      ImageIcon iconColor16 = new ImageIcon(beanClass.getResource("progressbar.gif"));
      return iconColor16.getImage();
    default:
      // Every other icon kind returns null.
      return null;
    }
  }
}
