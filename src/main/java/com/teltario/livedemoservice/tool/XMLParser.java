package com.teltario.livedemoservice.tool;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Reads an XML file into a DOM document.
 */
public class XMLParser {

	private static final String LOG_TAG = "LiveDemoSrv3:XMLParser";

	/**
	 * Returns null when the file is missing or cannot be parsed.
	 */
	public Document getXmlFromFile(File file) {
		if (file == null || !file.exists()) {
			return null;
		}
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		} catch (Exception e) {
			ZLogger.e(LOG_TAG, e);
			return null;
		}
	}
}
