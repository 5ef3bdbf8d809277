/*
 * Parses an XML string into a DOM document once, in the constructor.
 */
package com.ralvalor.publicclass;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * 解析XML字符串
 */
public class XMLParser {
	private Document doc;

	public XMLParser(String xml) {
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			// On a parse error doc stays null, so getDoc returns null.
			e.printStackTrace();
		}
	}

	public Document getDoc() {
		return doc;
	}
}
