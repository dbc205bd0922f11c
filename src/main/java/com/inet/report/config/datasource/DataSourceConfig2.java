/*
 * Converts data source configurations to and from XML. writeXml builds a DOM with a Datasources
 * root holding three Scope elements, named system, user and temp, each listing Datasource elements
 * with name and driver attributes, and writes it as UTF-8. parseDataSources reads that same layout
 * back into DataSourceInfo objects, and writeDataSource emits the full export of one configuration
 * chosen by a "scope/name" string. Scope names map to the numbers 1, 2 and 4 passed to
 * DataSourceConfigurationManager, through scopeToInt and the literals in writeXml.
 */
package com.inet.report.config.datasource;

import com.inet.lib.layout2.IoUtils;
import com.inet.report.ReportHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class produces and reads an XML listing of the data source configurations of all scopes.
 */
public class DataSourceConfig2 {

	/**
	 * Created eagerly; setInstance replaces it for every later getInstance caller.
	 */
	private static DataSourceConfig2 instance = new DataSourceConfig2();

	DataSourceConfig2() {
		// nothing
	}

	/**
	 * Singleton instance getter
	 * 
	 * @return DataSourceConfig2 the instance
	 */
	public static DataSourceConfig2 getInstance() {
		return instance;
	}

	/**
	 * Setter for the singleton instance.
	 * 
	 * @param ds DataSourceConfig2
	 */
	public static void setInstance(DataSourceConfig2 ds) {
		DataSourceConfig2.instance = ds;
	}

	/**
	 * Produces the XML listing the data sources of the system, user and temp scopes.
	 * 
	 * @param os OutputStream
	 */
	public void writeXml(OutputStream os) {
		DocumentBuilder xmlBuilder = null;
		try {
			xmlBuilder = ReportHelper.getDocumentBuilderFactory().newDocumentBuilder();
		} catch (ParserConfigurationException ex) {
			ReportHelper.printStackTrace(ex);
		}
		Document doc = xmlBuilder.newDocument();
		Element configs = doc.createElement("Datasources");
		doc.appendChild(configs);

		// The order system, user, temp fixes the order of the Scope elements, and the numbers
		// passed match scopeToInt: 1, 2 and 4.
		Element scope = doc.createElement("Scope");
		scope.setAttribute("name", "system");
		appendDataSources(doc, scope, 1);
		configs.appendChild(scope);

		scope = doc.createElement("Scope");
		scope.setAttribute("name", "user");
		appendDataSources(doc, scope, 2);
		configs.appendChild(scope);

		scope = doc.createElement("Scope");
		scope.setAttribute("name", "temp");
		appendDataSources(doc, scope, 4);
		configs.appendChild(scope);

		// An identity transformer writes the DOM unchanged, and the writer fixes the encoding to
		// UTF-8; errors are only logged, so the caller is not told of a failure.
		TransformerFactory factory = TransformerFactory.newInstance();
		try {
			Transformer xformer = factory.newTransformer();
			OutputStreamWriter osw = new OutputStreamWriter(os, "UTF8");
			xformer.transform(new DOMSource(doc), new StreamResult(osw));
		} catch (TransformerConfigurationException tce) {
			ReportHelper.printStackTrace(tce);
		} catch (UnsupportedEncodingException uee) {
			ReportHelper.printStackTrace(uee);
		} catch (TransformerException te) {
			ReportHelper.printStackTrace(te);
		}
	}

	/**
	 * Adds one Datasource element per configuration of scope number i, in the order
	 * getConfigurations returns them; an empty array leaves the Scope element without children.
	 */
	private void appendDataSources(Document doc, Element scope, int i) {
		DataSourceConfig configs[] = DataSourceConfigurationManager.getConfigurations(i);
		for (int j = 0; j < configs.length; j++) {
			DataSourceConfig conf = configs[j];
			Element ds = doc.createElement("Datasource");
			ds.setAttribute("name", conf.getConfigurationName());
			ds.setAttribute("driver", conf.getDriverClassName());
			scope.appendChild(ds);
		}
	}

	/**
	 * Produces the data source information XML defined by
	 * ds, i.e. scope/name
	 * 
	 * @param os OutputStream
	 * @param ds String
	 */
	public void writeDataSource(OutputStream os, String ds) {
		// Example: "user/MyDb" gives scope user and name MyDb, while "MyDb" or "a/b/c" are
		// rejected; "user/" also fails because split drops trailing empty strings.
		String parts[] = ds.split("/");
		if (parts.length != 2) {
			ReportHelper.error("illegal parameter for getdatasource POST request: " + ds);
			return;
		}
		String scope = parts[0];
		// An unknown scope name becomes 0 in scopeToInt, which logs an error, and the lookup still
		// goes ahead with that 0.
		DataSourceConfig conf = DataSourceConfigurationManager.getConfiguration(parts[1], scopeToInt(scope));
		try {
			// The export call writes to a file, so the XML passes through a temporary file whose
			// bytes are then copied unchanged to os.
			File f = File.createTempFile("tmp", ".xml");
			f.deleteOnExit();
			DataSourceConfigurationManager.exportConfigurations(new DataSourceConfig[]{conf}, f);
			FileInputStream ifs = new FileInputStream(f);
			byte[] content = IoUtils.readBytes(ifs);
			ifs.close();
			os.write(content);
		} catch (IOException ex) {
			ReportHelper.printStackTrace(ex);
		}
	}

	/**
	 * Case-insensitive: "TEMP" gives 4, "user" gives 2 and "System" gives 1; any other name is
	 * logged and gives 0.
	 */
	private int scopeToInt(String scope) {
		int scopeNo = 0;
		if (scope.toLowerCase().equals("temp")) {
			scopeNo = 4;
		} else if (scope.toLowerCase().equals("user")) {
			scopeNo = 2;
		} else if (scope.toLowerCase().equals("system")) {
			scopeNo = 1;
		} else {
			ReportHelper.error("illegal scope name for getdatasource POST request: " + scope);
		}
		return scopeNo;
	}

	/**
	 * Take previously created xml to create a List of DataSourceInfo
	 * 
	 * @param input InputStream
	 * @return List<DataSourceInfo> list of DataSourceInfo, or null if the XML could not be read
	 */
	public List<DataSourceInfo> parseDataSources(InputStream input) {
		// Returns null, not an empty list, when reading or parsing fails; a root without scopes
		// gives an empty list.
		try {
			List<DataSourceInfo> ret = new ArrayList<DataSourceInfo>();
			DocumentBuilder xmlBuilder = ReportHelper.getDocumentBuilderFactory().newDocumentBuilder();
			InputSource inputSource = new InputSource(input);
			Element e = xmlBuilder.parse(inputSource).getDocumentElement();
			// Only element children count at both levels, so whitespace text between tags is
			// skipped; element names are not checked, only the name and driver attributes are
			// read.
			NodeList children = e.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				if (child.getNodeType() == Node.ELEMENT_NODE) { // the scopes
					Element child_e = (Element) child;
					int scope = scopeToInt(child_e.getAttribute("name"));
					NodeList children2 = child_e.getChildNodes();
					for (int j = 0; j < children2.getLength(); j++) { // the dbs
						Node child2 = children2.item(j);
						if (child2.getNodeType() == Node.ELEMENT_NODE) {
							Element child2_e = (Element) child2;
							String name = child2_e.getAttribute("name");
							String driver = child2_e.getAttribute("driver");
							ret.add(new DataSourceInfo(scope, name, driver));
						}
					}
				}
			}
			return ret;
		} catch (SAXException ex) {
			ReportHelper.printStackTrace(ex);
		} catch (IOException ex1) {
			ReportHelper.printStackTrace(ex1);
		} catch (ParserConfigurationException ex2) {
			ReportHelper.printStackTrace(ex2);
		}
		return null;
	}

}
