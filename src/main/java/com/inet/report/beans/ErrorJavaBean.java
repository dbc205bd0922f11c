package com.inet.report.beans;

import com.inet.report.image.DecoderFactory;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Properties;

/**
 * JavaBean for custom exception
 */
public class ErrorJavaBean extends Component {

  /** the java bean original class name key */
  public static final String ORIGINAL_CLASS_NAME_KEY = "ErrorJavaBean.originalClassName";
  /** the error java bean class name */
  public static final String CLASS_NAME = ErrorJavaBean.class.getName();
  /** the properties key */
  public static final String PROPERTIES_KEY = "properties";
  /** the formulas key */
  public static final String FORMULAS_KEY = "formulas";

  /**
   * Both start empty, so paint works before any setter is called.
   */
  private Properties properties = new Properties();
  private Properties formulas = new Properties();

  /**
   * @param properties the properties to set
   */
  public void setProperties(Properties properties) {
    this.properties = properties;
  }
  
  /**
   * @return properties
   */
  public Properties getProperties() {
    return properties;
  }

  /**
   * @param formulas the formulas to set
   */
  public void setFormulas(Properties formulas) {
    this.formulas = formulas;
  }
  
  /**
   * @return formulas
   */
  public Properties getFormulas() {
    return formulas;
  }
  
  @Override
  public void paint(Graphics g) {
    String msg;
    // The missing bean's name is read from the properties under ORIGINAL_CLASS_NAME_KEY. Without
    // it the message says "unknown".
    String originalClassName = properties.getProperty(ORIGINAL_CLASS_NAME_KEY);
    if (originalClassName != null) {
      msg = "The java bean \"" + originalClassName + "\" could not be found in classpath";
    } else {
      msg = "The java bean \"" + "unknown" + "\" could not be found in classpath";
    }
    // The text image is built at the component's size on each paint and drawn 1:1 from the top
    // left corner.
    Image img = DecoderFactory.createWrappedTextImage(msg, getWidth(), getHeight());
    g.drawImage(img, 0, 0, getWidth(), getHeight(), 0, 0, getWidth(), getHeight(), this);
  }
}
