/*
 * Parses an XML description of beans and their fields with SAX and keeps, by bean name, the
 * FieldInfo list built from each field element. The constructor runs the whole parse on the given
 * stream, with this object as content and error handler, so an instance is complete once
 * constructed. One shared instance is set by initShared and read by getSharedInstance.
 */
package com.meldaria.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class BeanMetaData extends DefaultHandler {

  /**
   * Maps each bean name to an ArrayList of FieldInfo, kept in document order.
   */
  private HashMap map = new HashMap();

  private ArrayList currentBean;

  private String currentBeanName;

  private static BeanMetaData shared = null;

  private static String BEAN_TAG = "bean";

  private static String FIELD_TAG = "field";

  private BeanMetaData(InputStream source) throws Exception {
    SAXParserFactory spf = SecureXmlParserFactory.newSAXParserFactory();
    SAXParser saxParser = spf.newSAXParser();
    XMLReader xmlReader = saxParser.getXMLReader();
    xmlReader.setContentHandler(this);
    xmlReader.setErrorHandler(this);
    InputSource inSource = new InputSource(source);
    xmlReader.parse(inSource);
  }

  public synchronized void startElement(String namespaceURI, String localName, String qName,
      Attributes atts) throws SAXException {
    // Only element names are checked, not nesting. Each field is added to the list of the most
    // recently opened bean, and a repeated bean name replaces the earlier list.
    if (qName.equals(BEAN_TAG)) {
      currentBean = new ArrayList();
      this.map.put(atts.getValue("name"), currentBean);
    } else if (qName.equals(FIELD_TAG)) {
      FieldInfo field = new FieldInfo(atts.getValue("name"), atts.getValue("label"),
          atts.getValue("type"), atts.getValue("mask"), atts.getValue("formvariable"),
          atts.getValue("attribimg"), atts.getValue("attribtd"));
      currentBean.add(field);
    }
  }

  /**
   * Returns null for a bean name that was not in the parsed document.
   */
  public Collection getFields(String beanName) {
    return (Collection) this.map.get(beanName);
  }

  /**
   * Replaces any previous shared instance; getSharedInstance returns null until this has run.
   */
  public static void initShared(InputStream in) throws Exception {
    shared = new BeanMetaData(in);
  }

  public static BeanMetaData getSharedInstance() {
    return shared;
  }

  public static void main(String[] args) {
    if (null == args || 0 == args.length) {
      System.out.println("falta o nome do arquivo XML");
      return;
    }
    try {
      InputStream in = new FileInputStream(args[0]);
      BeanMetaData.initShared(in);
      BeanMetaData meta = BeanMetaData.getSharedInstance();
      Collection c = meta.getFields("Parceiro");
      Iterator ite = c.iterator();
      while (ite.hasNext()) {
        FieldInfo field = (FieldInfo) ite.next();
        System.out.println(field);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
