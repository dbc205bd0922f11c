/*
 * Finds the folder or archive the application runs from and returns it as a Resource, or null when
 * no known layout matches. It starts at the code-source location of this class. A jar in a
 * Catalina work folder is mapped to its WAR under webapps. A jar URL is unwrapped, and other
 * non-file URLs are opened as archives. Plain files are matched against known folder layouts.
 */
package com.inet.report.biff;

import com.inet.lib.core.OS;
import com.inet.lib.layout2.IoUtils;
import com.inet.i.resource.FileResource;
import com.inet.i.resource.Resource;
import com.inet.i.resource.ZipResource;
import com.inet.report.ReportHelper;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Locates the base directory of the application.
 */
public class BaseLocator {
  /**
   * Shared by all calls and threads: getAndSet(true) lets only the first failure write its log
   * messages, so later null results stay silent.
   */
  private static final AtomicBoolean errorLogged = new AtomicBoolean(false);
  /**
   * @return the base resource or NULL if no base can be found.
   */
  public static final Resource resolveBaseLocator() {
    try {
      // try to locate the design base directory
      URL urlToBase = BaseLocator.class.getProtectionDomain().getCodeSource().getLocation();
      ReportHelper.debug("BaseLocator - base URL: " + urlToBase);
      String strUrlToBase = urlToBase.toString();
      if( strUrlToBase.contains("/work/Catalina/") && strUrlToBase.contains("WEB-INF/lib") ) {
        ReportHelper.debug("BaseLocator - Catalina App Server found");
        // resolve the WAR file of the application in the webapps directory
        int idxWAR_INF = strUrlToBase.indexOf("/WEB-INF/lib");
        if( idxWAR_INF >= 0 ) {
          String strUrlToWAR = strUrlToBase.substring(0, idxWAR_INF);
          String strAppName = strUrlToWAR.substring(strUrlToWAR.lastIndexOf('/') + 1);
          ReportHelper.debug("BaseLocator - AppName: " + strAppName);
          int idxCatalinaWork = strUrlToWAR.indexOf("/work/Catalina/");
          if( idxCatalinaWork >= 0 ) {
            // Example: file:/srv/t/work/Catalina/localhost/app/WEB-INF/lib/a.jar is cut at
            // /WEB-INF/lib, which gives the name app and then file:/srv/t/webapps/app.war.
            strUrlToWAR = strUrlToWAR.substring(0, idxCatalinaWork) + "/webapps/" + strAppName + ".war";
          }
          URL urlToWAR = new URL(strUrlToWAR);
          java.util.zip.ZipFile zipFile = new java.util.zip.ZipFile(new File(urlToWAR.toURI()));
          return new ZipResource(zipFile, "");
        }
      }
      if("jar".equals(urlToBase.getProtocol())) {
        JarURLConnection connection = (JarURLConnection)urlToBase.openConnection();
        // Replaces a jar: URL with the URL of the jar file itself, so the protocol checks below
        // see file or another scheme.
        urlToBase = connection.getJarFileURL();
      }
      if( !"file".equals(urlToBase.getProtocol()) ) {
        ZipResource zipResource = ZipResource.open(urlToBase.getPath());
        if(zipResource != null && zipResource.getPath().startsWith("WEB-INF/lib/")) {
          // Steps up three levels from an entry such as WEB-INF/lib/a.jar to the root of the
          // archive.
          return zipResource.resolve("../../..");
        }
        if( !errorLogged.getAndSet(true) ) {
          ReportHelper.debug("Could not resolve application location in file system. This will disable ad hoc internal layouts and some remote designer features.");
          ReportHelper.debug("Resolved location was: " + urlToBase);
        }
        return null;
      }
      File designerBaseDirectory;
      try {
        designerBaseDirectory = IoUtils.urlToFile(urlToBase);
      } catch (Exception e) {
        if( !errorLogged.getAndSet(true) ) {
          ReportHelper.error("Could not resolve application location. This will disable ad hoc internal layouts and some remote designer features.");
          ReportHelper.error(e);
        }
        return null;
      }
      if(!designerBaseDirectory.exists()) {
        if( !errorLogged.getAndSet(true) ) {
          ReportHelper.error("Could not resolve application location in file system, resolved location is invalid. This will disable ad hoc internal layouts and some remote designer features.");
          ReportHelper.debug("Resolved location was: " + designerBaseDirectory);
        }
        return null;
      }
      if(designerBaseDirectory.getName().endsWith(".class")) { // the location is a single class file
        String basePath = designerBaseDirectory.getAbsolutePath();
        // Worked number: com.inet.report.biff.BaseLocator has 32 characters, plus 6 for .class and
        // 1 for the leading separator gives 39, the length of
        // /com/inet/report/biff/BaseLocator.class.
        int toClassChars = BaseLocator.class.getName().length() + ".class".length() + 1;
        String hopefullyBinDir = basePath.substring(0, basePath.length()-toClassChars);
        // For /app/classes/com/inet/report/biff/BaseLocator.class the remainder is /app/classes,
        // and cutting classes returns /app/ as the base.
        if(hopefullyBinDir.endsWith("classes")) { // strip the classes directory
          return new FileResource(new File(hopefullyBinDir.substring(0, hopefullyBinDir.length()- "classes".length())));
        }
      }
      // Reached for a folder location or for a class file outside a classes folder, where the base
      // falls back to the process working directory.
      if(designerBaseDirectory.isDirectory() || designerBaseDirectory.getName().endsWith(".class")) {
        return new FileResource(new File(System.getProperty("user.dir")));
      }
      // derive the base directory from the location of the jar
      File parent = designerBaseDirectory.getParentFile();
      // The location is now a file such as a jar, and its folder name picks the base: core and bin
      // point one level up, WEB-INF/lib two.
      if( "core".equalsIgnoreCase(parent.getName()) ) {
        return new FileResource(parent.getParentFile());
      }
      if("lib".equalsIgnoreCase(parent.getName())) {
        File grandParent = parent.getParentFile();
        if("WEB-INF".equalsIgnoreCase(grandParent.getName())) {
          return new FileResource(grandParent.getParentFile()); // the directory that contains WEB-INF
        }
      }
      if("bin".equalsIgnoreCase(parent.getName()) && designerBaseDirectory.getName().toLowerCase().endsWith(".dll")) {
        return new FileResource(parent.getParentFile());
      }
      // Only on macOS does a folder with a lib subfolder beside the file count as the base.
      if( OS.isMac() && new File( parent, "lib" ).exists() ) {
        return new FileResource( parent );
      }
      if (ReportHelper.isDebug()) {
        ReportHelper.debug("Resolved location unknown in relation to the Clear Reports base directory: " + designerBaseDirectory + " - " + urlToBase);
      }
    } catch( Exception e ) {
      if( !errorLogged.getAndSet(true) ) {
        ReportHelper.error("Could not resolve application location. This will disable ad hoc internal layouts and some remote designer features.");
        ReportHelper.error(e);
      }
    }
    return null;
  }
}
