package com.meldaria.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

@SuppressWarnings("unchecked")
public class XMLUtils {

    /**
     * Map of literal text to entity, used by escapeInvalidXMLChars. Filled once in the static
     * block and not changed afterwards.
     */
    private static final Map<String, String> REPLACE_MAP = new HashMap<String, String>();

    static {
        REPLACE_MAP.put("&", "&amp;");
        REPLACE_MAP.put("'", "&apos;");
    }

    /**
     * Adiciona um atributo no elemento XML informado. O valor deve ser passado em bruto sem necessidade de conversão
     * para String.
     *
     * @param name
     * @param value
     */
    public static void addAttributeElement(Element elem, String name,
                                           Object value) {
        // A null value is stored as an empty attribute, not omitted.
        elem.setAttribute(name, (value != null ? value.toString() : ""));
    }

    public static void addAttributeElement(Element elem, String name,
                                           ResultSet rs) throws Exception {
        Object value = rs.getObject(name);
        addAttributeElement(elem, name, value);
    }

    public static void addContentElement(Element parent, String name,
                                         ResultSet rs) throws Exception {
        Object value = rs.getObject(name);
        addContentElement(parent, name, value);
    }

    public static void addContentElement(Element parent, String name, Object value) {
        addContentElement(parent, name, value, null, null);
    }

    public static void addContentElement(Element parent, String name,
                                         Object value, Namespace namespace) throws Exception {
        addContentElement(parent, name, value, null, namespace);
    }


    public static void addContentElement(Element parent, String name,
                                         Object value, Attribute[] attributes) throws Exception {
        addContentElement(parent, name, value, attributes, null);
    }

    public static void addContentElement(Element parent, String name,
                                         Object value, Attribute[] attributes, Namespace namespace) {
        Element content = new Element(name);
        if (namespace != null) {
            content.setNamespace(namespace);
        }
        // A null value becomes an empty element, so the element is always added.
        content.setText(value != null ? value.toString() : "");
        if (attributes != null) {
            for (int i = 0; i < attributes.length; i++) {
                content.setAttribute(attributes[i]);
            }
        }
        parent.addContent(content);
    }

    public static Element buildCDATAElement(String name, String value) {
        Element content = new Element(name);
        content.addContent(new CDATA(value));
        return content;
    }

    /**
     * A Timestamp is formatted as "dd/MM/yyyy HH:mm:ss" and a char[] becomes its text. Anything
     * else goes through String.valueOf. A null value goes on as null.
     */
    public static void addFormatedContentElement(Element parent, String name, Object value, boolean useCDATA) throws Exception {

        String valueAsString = null;
        if (value != null) {
            if (value instanceof Timestamp) {
                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                valueAsString = df.format(value);
            } else if (value instanceof char[]) {
                valueAsString = new String((char[]) value);
            } else {
                valueAsString = String.valueOf(value);
            }
        }

        if (useCDATA) {
            // With null this builds a CDATA section from null, whereas the plain branch below
            // writes "".
            addCDATAContentElement(parent, name, valueAsString);
        } else {
            addContentElement(parent, name, valueAsString);
        }

    }

    /**
     * The Object overload formats first and then calls the String overload. Java picks the String
     * overload only when the static type is String.
     */
    public static void addCDATAContentElement(Element parent, String name, Object value) throws Exception {
        addFormatedContentElement(parent, name, value, true);
    }

    public static void addCDATAContentElement(Element parent, String name, String value) {
        parent.addContent(buildCDATAElement(name, value));
    }

    public static void addCDATAContentElementIfNotEmpty(Element parent, String name, Object value) {
        // Both null and a value whose toString is "" add nothing.
        if (value == null || "".equals(value.toString())) {
            return;
        }
        parent.addContent(buildCDATAElement(name, value.toString()));
    }

    /**
     * Cria um SAXBuilder que não resolve entidades externas nem carrega DTDs externos.
     */
    private static SAXBuilder newSAXBuilder() {
        SAXBuilder saxBuilder = new SAXBuilder();
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // JDOM sets external-general-entities back to its expand flag, so external entities are
        // answered empty here instead.
        saxBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        return saxBuilder;
    }

    /**
     * The stream is closed after a successful parse. If build throws, the stream is left open.
     */
    public static Document buildDocumentFromStream(InputStream is) throws Exception {
        SAXBuilder saxBuilder = newSAXBuilder();
        Document doc = saxBuilder.build(is);
        is.close();
        return doc;
    }

    public static Document buildDocumentFromString(String source) throws Exception {
        return buildDocumentFromString(source, false);
    }

    /**
     * When processInvalidLiterals is true, quoted literals are pulled out of the source and
     * HTML-escaped. Each is rewrapped in double quotes and then put back, so a stray '<' or '&'
     * inside an attribute value no longer breaks the parse.
     */
    public static Document buildDocumentFromString(String source, boolean processInvalidLiterals) throws Exception {

        if (processInvalidLiterals) {
            StringBuffer buf = new StringBuffer(source);
            Map stringLiterais = StringUtils.removeQuotes(buf, '_');
            Iterator ite = stringLiterais.entrySet().iterator();

            while (ite.hasNext()) {
                Entry entry = (Entry) ite.next();
                String literal = (String) entry.getValue();
                literal = StringUtils.htmlScape(literal);
                // htmlScape escaped the whole literal, including its quote characters. The first
                // and last characters are cut off and plain double quotes are put back in their
                // place. This assumes the escaped literal still begins and ends with one character
                // standing for the original quote.
                literal = "\"" + literal.substring(1, literal.length() - 1) + "\"";
                entry.setValue(literal);
            }
            // Tokens are restored only after every entry has been rewritten above. The replacement
            // must finish before the buffer is turned back into text.
            StringUtils.rollbackTokens(buf, stringLiterais, "S");

            source = buf.toString();
        }

        try {
            // A StringReader is used, so the encoding declared in the text is not used to decode
            // it.
            InputSource is = new InputSource(new StringReader(source));
            SAXBuilder saxBuilder = newSAXBuilder();
            return saxBuilder.build(is);
        } catch (Exception e) {
            // The whole XML is printed to stdout under a fixed tag. The thrown message names that
            // tag so the payload can be found in the log, and the cause is kept through initCause.
            System.out.println("[buildDocumentFromString.XML] [" + source + "]");
            Exception e1 = new Exception(
                    "Tentativa de conversão de um XML inválido. Verifique no log do sistema a tag [buildDocumentFromString.XML] para detalhes do XML.");
            e1.initCause(e);
            throw e1;
        }

    }

    /**
     * Reflects over the fields declared by the object's own class, so inherited fields are left
     * out. A field is named by the map when it has an entry there, and otherwise by its name in
     * upper case. A null value gives an empty element.
     */
    public static Element buildXMLElementFromObject(Object obj,
                                                    String rootName, Map elementNameByObjProperty) throws Exception {

        Class clazz = obj.getClass();
        Field fields[] = clazz.getDeclaredFields();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Element rootElem = new Element(rootName);
        for (int i = 0; i < fields.length; i++) {
            // Needed so private fields can be read. It can throw SecurityException under a
            // security manager.
            fields[i].setAccessible(true);
            Element fieldElem = null;
            if ((elementNameByObjProperty != null)
                    && (elementNameByObjProperty.get(fields[i].getName()) != null)) {
                fieldElem = new Element((String) elementNameByObjProperty
                        .get(fields[i].getName()));
            } else {
                fieldElem = new Element(fields[i].getName().toUpperCase());
            }
            Object value = fields[i].get(obj);
            if (value != null) {
                // The declared field type is checked, not the runtime value, so a Date-typed field
                // holding a Timestamp is still formatted with the date pattern.
                if (Date.class.isAssignableFrom(fields[i].getType())) {
                    fieldElem.setText(sdf.format(value));
                } else {
                    fieldElem.setText(value.toString());
                }
            }
            rootElem.addContent(fieldElem);
        }
        return rootElem;
    }

    public static Element buildXMLElementFromObject(Object obj,
                                                    String rootName) throws Exception {
        return buildXMLElementFromObject(obj, rootName, null);
    }

    /**
     * Builds one childName element per row under a parentName element. Only Number, Date and
     * String columns are exported, and other JDBC types are skipped without notice. Column element
     * names are the labels in upper case.
     */
    public static Element buildXMLFromResultSet(String parentName,
                                                String childName, ResultSet rset, RowBuilder rowBuilder) throws Exception {
        ResultSetMetaData rsmd = rset.getMetaData();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Map<String, BigDecimal> sum = null;
        // Sum keys are stored in upper case because column labels are compared in upper case
        // below. A sum column named "valor" matches the label "VALOR".
        if ((rowBuilder != null) && (rowBuilder.getSumColumns() != null)) {
            sum = new HashMap<String, BigDecimal>();
            for (String sumColName : rowBuilder.getSumColumns()) {
                sum.put(sumColName.toUpperCase(), BigDecimal.ZERO);
            }
        }
        Element parentElem = new Element(parentName);
        while (rset.next()) {
            Element childElem = new Element(childName);
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                String col = rsmd.getColumnLabel(i).toUpperCase();
                @SuppressWarnings("rawtypes")
				Class type = Class.forName(rsmd.getColumnClassName(i));
                Object value = null;
                if (Number.class.isAssignableFrom(type)) {
                    value = rset.getBigDecimal(i);
                    if ((sum != null) && (sum.containsKey(col))) {
                        // A null value adds zero, so a row with NULL leaves the total unchanged.
                        // The raw database value is summed before formatColumn runs.
                        sum.put(col, sum.get(col).add(
                                BigDecimalUtil.getValueOrZero((BigDecimal) value)));
                    }
                } else if (Date.class.isAssignableFrom(type)) {
                    value = rset.getTimestamp(i);
                } else if (!(String.class.isAssignableFrom(type))) {
                    // Columns of any other type are skipped entirely. formatColumn and
                    // acceptColumn are never called for them.
                    continue;
                } else {
                    value = rset.getString(i);
                }
                // formatColumn runs only for accepted columns, which matches the RowBuilder
                // contract. Without a RowBuilder every column is exported unformatted.
                if ((rowBuilder != null) && (rowBuilder.acceptColumn(col))) {
                    value = rowBuilder.formatColumn(value, col);
                }
                if ((rowBuilder == null) || (rowBuilder.acceptColumn(col))) {
                    if ((value instanceof Timestamp) && (value != null)) {
                        // Timestamps are written as "dd/MM/yyyy HH:mm:ss" in the default time
                        // zone, unless formatColumn already turned them into something else.
                        XMLUtils.addContentElement(childElem, col, sdf.format(value));
                    } else {
                        XMLUtils.addContentElement(childElem, col, value);
                    }
                }
            }
            if (rowBuilder != null) {
                rowBuilder.addCalculatedColumns(childElem, rset);
            }
            parentElem.addContent(childElem);
        }
        if (sum != null) {
            for (Entry entry : sum.entrySet()) {
                // Totals become attributes named "tot" plus the upper-case column, for example
                // "totVALOR". They appear in HashMap order, and a column with no rows gives "0".
                XMLUtils.addAttributeElement(parentElem, "tot"
                        + entry.getKey(), entry.getValue());
            }
        }
        return parentElem;
    }

    public static Element buildXMLFromResultSet(String parentName,
                                                String childName, ResultSet rset) throws Exception {
        return buildXMLFromResultSet(parentName, childName, rset, null);
    }

    public static Element buildXMLFromMap(Map<String, Object> map)
            throws Exception {
        return buildXMLFromMap(map, null, false);
    }

    public static Element buildXMLFromMap(Map<String, Object> map,
                                          String rootElemName, boolean propertyAsAttribute) throws Exception {
        Element rootElem = new Element((rootElemName != null ? rootElemName
                : "row"));
        Iterator<Entry<String, Object>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, Object> entry = it.next();
            if (propertyAsAttribute) {
                addAttributeElement(rootElem, entry.getKey(), entry.getValue());
            } else {
                addContentElement(rootElem, entry.getKey(), entry.getValue());
            }
        }
        return rootElem;
    }

    /**
     * Strips every non-element node (text, comments and so on) from any element that has child
     * elements, at all depths. Leaf elements keep their text.
     */
    public static void cleanDocument(Document doc) throws Exception {
        cleanElement(doc.getRootElement());
    }

    /**
     * Remove os nós de texto dos elementos XML.
     *
     * @param el
     * @throws Exception
     */
    public static void cleanElement(Element el) throws Exception {
        @SuppressWarnings("rawtypes")
		List children = el.getChildren();
        // Elements with no children are left alone, so their text values survive.
        if (children.size() > 0) {
            @SuppressWarnings("rawtypes")
			List content = el.getContent();
            Iterator ite = content.iterator();
            while (ite.hasNext()) {
                Content c = (Content) ite.next();
                if (!(c instanceof Element)) {
                    // Removing through the live content iterator detaches the node in JDOM.
                    // Removing through the list directly would break the iteration.
                    ite.remove();
                } else {
                    cleanElement((Element) c);
                }
            }
        }
    }

    public static String documentToString(Document doc) throws Exception {
        // Defaults to ISO-8859-1 for both the declaration and decoding the bytes. Characters
        // outside Latin-1 will not survive this overload.
        return documentToString(doc, "ISO-8859-1");
    }

    public static String documentToString(Document doc, String charset) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream(512);
        writeToStream(doc, bout, charset);
        // Bytes are decoded with the same charset used to write them, so the string round-trips
        // for that charset.
        return bout.toString(charset);
    }

    public static String elementToString(Element element) throws Exception {
        return elementToString(element, "ISO-8859-1");
    }

    public static String elementToString(Element element, String charset) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream(512);
        writeToStream(element, bout, charset);
        return bout.toString(charset);
    }

    /**
     * Retorna o valor do atributo informado como um BigDecimal.
     *
     * @return Em caso de atributo não informado ou com o valor vazio retorna
     * <code>null</code>. Em caso de valor inválido lança
     * IllegalArgumentException.
     * @throws IllegalArgumentException Em caso de valor inválido.
     */
    public static BigDecimal getAttributeAsBigDecimal(Element elem,
                                                      String attName) {
        Attribute att = elem.getAttribute(attName);

        BigDecimal result = null;
        if (att != null) {
            // A blank value counts as absent, so "" returns null instead of failing to parse.
            String valueAsString = StringUtils.getEmptyAsNull(att.getValue());
            if (valueAsString != null) {
                try {
                    result = StringUtils.convertToBigDecimal(valueAsString);
                } catch (NumberFormatException e) {
                    // The NumberFormatException is wrapped with the attribute name, and the
                    // original is kept as the cause.
                    IllegalArgumentException erro = new IllegalArgumentException(
                            "Atributo '" + attName + "' não é um número válido!");
                    erro.initCause(e);
                    throw erro;
                }
            }
        }
        return result;
    }

    /**
     * Retorna o valor do atributo informado como um BigDecimal, porém, caso o
     * atributo não exista ou seu valor esteja vazio retorna zero.
     */
    public static BigDecimal getAttributeAsBigDecimalOrZero(Element elem,
                                                            String attName) {
        return BigDecimalUtil.getValueOrZero(getAttributeAsBigDecimal(elem,
                attName));
    }

    /**
     * Retorna o atributo como um boolean. Em caso de atributo nulo retorna
     * false.
     */
    public static boolean getAttributeAsBoolean(Element elem, String attName) {
        Attribute att = elem.getAttribute(attName);
        if (att == null) {
            return false;
        } else {
            // Only "true", in any case, gives true. Any other text, including "1" or "yes", gives
            // false.
            return Boolean.parseBoolean(att.getValue());
        }
    }

    /**
     * Retorna uma string trimada representando o atributo informado.
     *
     * @return null em caso de atributo não existente ou conteúdo em branco.
     */
    public static String getAttributeAsString(Element elem, String attName) {
        return getAttributeAsString(elem, attName, false);
    }

    public static String getAttributeAsString(Element elem, String attName,
                                              boolean asIs) {
        Attribute att = elem.getAttribute(attName);

        String result = null;
        if (att != null) {
            result = att.getValue();

            if (!asIs) {
                // Unless asIs is set, the value is trimmed and blank values become null. "  x "
                // becomes "x" and "   " becomes null.
                result = ((result == null) || (result.trim().length() == 0) ? null
                        : result.trim());
            }
        }
        return result;
    }

    public static Timestamp getAttributeAsTimestamp(Element elem, String attName) {
        Attribute att = elem.getAttribute(attName);

        Timestamp result = null;
        if (att != null) {
            String valueAsString = StringUtils.getEmptyAsNull(att.getValue());
            if (valueAsString != null) {
                result = TimeUtils.buildTimestamp(valueAsString);
            }
        }
        return result;
    }

    public static <T extends Enum<T>> T getAttributeAsEnum(Element elem, String attName, Class<T> enumType) {
        Attribute att = elem.getAttribute(attName);

        T result = null;
        if (att != null) {
            String valueAsString = StringUtils.getEmptyAsNull(att.getValue());
            if (valueAsString != null) {
                // The value must match a constant name exactly, case included. Otherwise
                // Enum.valueOf throws IllegalArgumentException.
                result = Enum.valueOf(enumType, valueAsString);
            }
        }
        return result;
    }

    /**
     * Retorna o valor do elemento como um BigDecimal.
     *
     * @return Em caso de elemento não informado ou conteúdo vazio
     * retorna <code>null</code>.
     * @throws IllegalArgumentException Em caso de valor inválido.
     */
    public static BigDecimal getContentAsBigDecimal(Element sourceElement) {

        if (sourceElement == null) {
            return null;
        }

        String strContent = sourceElement.getText();

        if (StringUtils.getEmptyAsNull(strContent) == null) {
            return null;
        }

        try {
            return StringUtils.convertToBigDecimal(strContent);
        } catch (NumberFormatException e) {
            IllegalArgumentException erro = new IllegalArgumentException(
                    "Elemento '" + sourceElement.getName() + "' não é um número válido!");
            erro.initCause(e);
            throw erro;
        }
    }

    /**
     * Retorna o conteúdo do elemento como um boolean. O elemento deve ser um
     * literal TRUE ou FALSE.
     *
     * @param sourceElement
     * @return FALSE em caso de elemento nulo ou conteúdo vazio.
     */
    public static Boolean getContentAsBoolean(Element sourceElement) {

        if (sourceElement == null) {
            return Boolean.FALSE;
        }

        String strContent = sourceElement.getText();

        if (StringUtils.getEmptyAsNull(strContent) == null) {
            return Boolean.FALSE;
        }

        // Any text other than "true", in any case, gives FALSE.
        return Boolean.valueOf(strContent);
    }

    /**
     * Retorna o valor do elemento como uma String.
     *
     * @return <code>null</code> em caso de elemento não informado.
     */
    public static String getContentAsString(Element sourceElement) {

        if (sourceElement == null) {
            return null;
        }

        return sourceElement.getText();
    }

    /**
     * Retorna o valor do elemento como um Timestamp.
     *
     * @return Em caso de elemento com o valor vazio retorna
     * <code>null</code>.
     * @throws IllegalArgumentException Em caso de valor inválido.
     */
    public static Timestamp getContentAsTimeStamp(Element sourceElement) {

        String strContent = sourceElement.getText();

        if (StringUtils.getEmptyAsNull(strContent) == null) {
            return null;
        }

        return TimeUtils.buildTimestamp(strContent);
    }

    public static <T extends Enum<T>> T getContentAsEnum(Element sourceElement, Class<T> enumType) {

        String strContent = sourceElement.getText();

        if (StringUtils.getEmptyAsNull(strContent) == null) {
            return null;
        }

        return Enum.valueOf(enumType, strContent);
    }

    /**
     * Semelhante ao <code>getContentAsBigDecimal(Element)</code>, porém recebe
     * o elemento pai e o nome do elemento filho. Tanto o <code>source</code> como
     * o elemento filho podem ser nulo.
     *
     * @param source
     * @param elementName
     * @return
     */
    public static BigDecimal getContentChildAsBigDecimal(Element source, String elementName) {
        if (source != null) {
            Element elementChild = source.getChild(elementName);

            if (elementChild != null) {
                return getContentAsBigDecimal(elementChild);
            }
        }

        return null;
    }

    /**
     * Semelhante ao <code>getContentAsBoolean(Element)</code>, porém recebe o
     * elemento pai e o nome do elemento filho.
     *
     * @param source
     * @param elementName
     * @return FALSE em caso de o elemento ou o filho não existir ou de conteúdo vazio.
     */
    public static Boolean getContentChildAsBoolean(Element source, String elementName) {
        if (source != null) {
            Element elementChild = source.getChild(elementName);

            if (elementChild != null) {
                return getContentAsBoolean(elementChild);
            }
        }

        return Boolean.FALSE;
    }

    /**
     * Semelhante ao <code>getContentAsString(Element)</code>, porém recebe o
     * elemento pai e o nome do elemento filho.
     *
     * @param source
     * @param elementName
     * @return null em caso de o elemento ou o filho não existir ou de conteúdo vazio.
     */
    public static String getContentChildAsString(Element source, String elementName) {
        if (source != null) {
            Element elementChild = source.getChild(elementName);

            if (elementChild != null) {
                String value = getContentAsString(elementChild);
                // An empty text becomes null. Whitespace-only text is returned as it is.
                return value != null && value.length() == 0 ? null : value;
            }
        }

        return null;
    }

    /**
     * Semelhante ao <code>getContentAsTimeStamp(Element)</code>, porém recebe o
     * elemento pai e o nome do elemento filho.
     *
     * @param source
     * @param elementName
     * @return null em caso de o elemento ou o filho não existe.
     */
    public static Timestamp getContentChildAsTimeStamp(Element source, String elementName) {
        if (source != null) {
            Element elementChild = source.getChild(elementName);

            if (elementChild != null) {
                return getContentAsTimeStamp(elementChild);
            }
        }

        return null;
    }

    public static <T extends Enum<T>> T getContentChildAsEnum(Element source, String elementName, Class<T> enumType) {
        if (source != null) {
            Element elementChild = source.getChild(elementName);

            if (elementChild != null) {
                return getContentAsEnum(elementChild, enumType);
            }
        }

        return null;
    }

    /**
     * Idêntico ao <code>getAttributeAsBigDecimal(Element, String)</code>, porém
     * lança erro quando o atributo não é informado.
     */
    public static BigDecimal getRequiredAttributeAsBigDecimal(Element elem, String attName)	throws Exception {

        BigDecimal attValue = getAttributeAsBigDecimal(elem, attName);
        if (attValue == null) {
            throw new IllegalArgumentException("É necessário informar o atributo '" + attName + "'");
        }

        return attValue;
    }

    /**
     * Recupera um atributo de forma trimada.
     *
     * @param elem
     * @param attName
     * @return
     * @throws Exception
     */
    public static String getRequiredAttributeAsString(Element elem, String attName) throws Exception {
        return getRequiredAttributeAsString(elem, attName, false);
    }

    public static String getRequiredAttributeAsString(Element elem, String attName, boolean asIs) {
        String attValue = XMLUtils.getAttributeAsString(elem, attName, asIs);
        // With asIs set, a whitespace-only value passes this check, because only "" is rejected.
        if ((attValue == null) || "".equals(attValue)) {
            throw new IllegalArgumentException("É necessário informar o atributo '" + attName + "'");
        }
        return attValue;
    }

    /**
     *
     * Semelhante ao <code>getAttributeAsTimestamp(Element, String)</code>,
     * porém o atributo informado deve existir.
     *
     * @param elem
     * @param attName
     * @return
     * @throws IllegalArgumentException
     *             Em caso de valor inválido ou caso o atributo não exista.
     */
    public static Timestamp getRequiredAttributeAsTimestamp(Element elem, String attName) throws Exception {
        Timestamp attValue = XMLUtils.getAttributeAsTimestamp(elem, attName);
        if (attValue == null) {
            throw new IllegalArgumentException("É necessário informar o atributo '" + attName + "'");
        }
        return attValue;
    }

    public static <T extends Enum<T>> T getRequiredAttributeAsEnum(Element elem, String attName, Class<T> enumType) {
        T attValue = getAttributeAsEnum(elem, attName, enumType);
        if (attValue == null) {
            throw new IllegalArgumentException("É necessário informar o atributo '" + attName + "'");
        }
        return attValue;
    }

    /**
     *
     * Semelhante a <code>getChild</code> do JDOM, porém tem a vantagem de
     * possuir o <code>namespace</code> como parâmetro, se caso o mesmo for
     * encontrado. Caso o <code>namespace</code> seja informado e este não exista
     * no XML retorna o filho.
     *
     * @param source
     * @param elementName
     * @param nameSpace
     * @return
     * @throws Exception
     */
    public static Element getChild(Element source, String elementName, String nameSpace) throws Exception {

        Element returnedElement = null;
        if (source != null) {
            if (nameSpace == null) {
                returnedElement = source.getChild(elementName);
            } else {
                // The prefix is looked up on source. When source has no such prefix the lookup
                // gives null, and the child is then searched without a namespace.
                returnedElement = source.getChild(elementName, source.getNamespace(nameSpace));
            }
        }
        return returnedElement;
    }

    public static Element getChild(Element source, String elementName) throws Exception {
        return getChild(source, elementName, null);
    }

    /**
     * Unlike getChild, a null source is not tolerated.
     */
    public static Element getRequiredChild(Element source, String elementName, String nameSpace) throws Exception {
        Element returnedElement;
        if (nameSpace == null) {
            returnedElement = source.getChild(elementName);
        } else {
            returnedElement = source.getChild(elementName, source
                    .getNamespace(nameSpace));
        }
        if (returnedElement == null) {
            throw new IllegalArgumentException("Erro interno: Informe o elemento '" + elementName + "'.");
        }
        return returnedElement;
    }

    public static Element getRequiredChild(Element source, String elementName) throws Exception {
        return getRequiredChild(source, elementName, null);
    }

    /**
     * Semelhante ao <code>getContentAsBigDecimal(Element)</code> porém gera uma
     * exceção caso o valor não seja informado.
     */
    public static BigDecimal getRequiredContentAsBigDecimal(Element sourceElement) {
        if (sourceElement == null) {
            throw new IllegalArgumentException("É necessário informar o sourceElement.");
        }
        BigDecimal value = getContentAsBigDecimal(sourceElement);
        if (value == null) {
            throw new IllegalArgumentException("É necessário informar o conteúdo do elemento '" + sourceElement.getName() + "'.");
        }
        return value;
    }

    public static String getRequiredContentAsString(Element sourceElement) {
        if (sourceElement == null) {
            throw new IllegalArgumentException("É necessário informar o sourceElement.");
        }

        String value = getContentAsString(sourceElement);
        // getContentAsString returns "" for an empty element, never null here, so empty content
        // passes this check.
        if (value == null) {
            throw new IllegalArgumentException("É necessário informar o conteúdo do elemento '" + sourceElement.getName() + "'.");
        }

        return value;
    }

    public static Timestamp getRequiredContentAsTimestamp(Element sourceElement) {
        if (sourceElement == null) {
            throw new IllegalArgumentException("É necessário informar o sourceElement.");
        }
        Timestamp value = getContentAsTimeStamp(sourceElement);
        if (value == null) {
            throw new IllegalArgumentException("É necessário informar o conteúdo do elemento '" + sourceElement.getName() + "'.");
        }
        return value;
    }

    /**
     * Semelhante ao <code>getRequiredContentAsBigDecimal(Element)</code>,
     * porém recebe o elemento pai e o nome do elemento filho.
     */
    public static BigDecimal getRequiredContentChildAsBigDecimal(Element source, String elementName) {
        // A missing source or child gives null. Only a child that exists with empty content
        // throws.
        if (source != null) {
            Element elementChild = source.getChild(elementName);

            if (elementChild != null) {
                return getRequiredContentAsBigDecimal(elementChild);
            }
        }

        return null;
    }

    /**
     * Semelhante ao <code>getRequiredContentAsString(Element)</code>, porém
     * recebe o elemento pai e o nome do elemento filho.
     *
     * @param source
     * @param elementName
     * @return null em caso de o elemento ou o filho não existe.
     */
    public static String getRequiredContentChildAsString(Element source, String elementName) {
        if (source != null) {
            Element elementChild = source.getChild(elementName);

            if (elementChild != null) {
                return getRequiredContentAsString(elementChild);
            }
        }

        return null;
    }

    /**
     * Semelhante ao <code>getRequiredContentAsTimestamp(Element)</code>, porém recebe o
     * elemento pai e o nome do elemento filho.
     *
     * @param source
     * @param elementName
     * @return null em caso de o elemento ou o filho não existe.
     */
    public static Timestamp getRequiredContentChildAsTimeStamp(Element source, String elementName) {
        if (source != null) {
            Element elementChild = source.getChild(elementName);

            if (elementChild != null) {
                return getRequiredContentAsTimestamp(elementChild);
            }
        }

        return null;
    }

    public static String getStringOrEmpty(Object obj) {
        return obj != null ? obj.toString() : "";
    }

    /**
     * Only direct children with an exactly matching name are visited, in document order. An
     * exception from childIterator stops the loop and is passed on.
     */
    public static void iterateOnChildren(String childName, Element base, ChildIterator childIterator) throws Exception {
        Iterator ite = base.getChildren().iterator();
        while (ite.hasNext()) {
            Element child = (Element) ite.next();
            if (child.getName().equals(childName)) {
                childIterator.nextChild(child);
            }
        }
    }

    public static void printFromDebug(Element el) {
        XMLOutputter xout = new XMLOutputter();
        try {
            xout.output(el, System.out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Remove o elemento filho da base de acordo com nome e ignorando namespace.
     *
     * @return o elmento removido.
     */
    public static Element removeChildIgnoringNameSpace(Element base, String childName) {
        // Names are compared without namespace and only the first match is removed. Removing
        // through the iterator detaches it from base.
        Iterator ite = base.getChildren().iterator();
        while (ite.hasNext()) {
            Element child = (Element) ite.next();
            if (child.getName().equals(childName)) {
                ite.remove();
                return child;
            }
        }
        return null;
    }

    /**
     * Inclui o atributo somente se o mesmo não estiver vazio.
     */
    public static void setAttibuteIfNotEmpty(Element elem, String name,	String value) {
        // Only null and "" are skipped. Whitespace is still set.
        if ((value == null) || "".equals(value)) {
            return;
        }
        setAttibuteValue(elem, name, value);
    }

    public static void setAttibuteValueIfNotEmpty(Element elem, String name, Object value) {
        if ((value == null) || "".equals(value.toString())) {
            return;
        }
        elem.setAttribute(name, value.toString());
    }

    public static void setAttibuteValue(Element elem, String name, Object value) {
        elem.setAttribute(name, (value != null ? value.toString() : ""));
    }

    public static void setText(Element elem, Object value) {
        elem.setText((value == null ? "" : value.toString()));
    }

    /**
     * Escreve o documento no <code>OutputStream</code>.
     *
     * @param doc
     * @param out
     * @throws Exception
     */
    public static void writeToStream(Document doc, OutputStream out) throws Exception {
        writeToStream(doc, out, "ISO-8859-1");
    }

    public static void writeToStream(Document doc, OutputStream out, String charset) throws Exception {
        // The raw format keeps whitespace exactly as it is, with no indentation added. The
        // encoding set here is written into the XML declaration as well as used for the bytes.
        XMLOutputter outputter = new XMLOutputter();

        //Intializes outputter with a default format
        Format format = Format.getRawFormat();

        //Sets relevant encoding
        format.setEncoding(charset);

        //Sets format
        outputter.setFormat(format);
        outputter.output(doc, out);
        // The stream is flushed but not closed. The caller still owns it.
        out.flush();
    }

    public static String getXMLString (Element element, String encode) throws Exception  {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLUtils.writeToStream(element, out, encode);
        return out.toString(encode);
    }

    /**
     * Escreve o elemento no <code>OutputStream</code>.
     *
     * @param element
     * @param out
     * @throws Exception
     */
    public static void writeToStream(Element element, OutputStream out) throws Exception {
        writeToStream(element, out, "ISO-8859-1");
    }

    public static void writeToStream(Element element, OutputStream out, String charset) throws Exception {

        XMLOutputter outputter = new XMLOutputter();

        //Intializes outputter with a default format
        Format format = Format.getRawFormat();

        //Sets relevant encoding
        format.setEncoding(charset);

        //Sets format
        outputter.setFormat(format);

        // Unlike the Document overload, no XML declaration is written for a bare element.
        outputter.output(element, out);
        out.flush();
    }

    /**
     * Retorna uma coleção de BigDecimals, referente ao conteúdo de todos os dados
     * do nó <code>elementName</code>, que sejam números válidos.
     *
     * @param root
     *            é o <code>Element</code> raiz.
     * @param elementName
     *            é o nome do elemento.
     * @return Coleção de BigDecimals. Retorna uma coleção vazia caso não
     *         encontre o nó informado.
     */
    public static Collection<BigDecimal> getChildrenContentAsBigDecimalCollection(Element root, String elementName) {

        // Only direct children in no namespace are collected. A child whose text does not parse,
        // including an empty one, is skipped without notice.
        Collection<Element> children = root.getChildren(elementName);
        Collection<BigDecimal> bigDecimalColl = new ArrayList<BigDecimal>();

        for (Element child : children) {
            String text = child.getText();
            try {
                BigDecimal numero = new BigDecimal(text);
                bigDecimalColl.add(numero);
            } catch (NumberFormatException ignored) {
            }
        }

        return bigDecimalColl;

    }

    /**
     * Retorna uma coleção de BigDecimals, referente ao atributo enviado de todos
     * os filhos <code>elementName</code> que sejam números
     * válidos.
     *
     * @param root
     *            é o <code>Element</code> raiz.
     * @param elementName
     *            é o nome do elemento.
     * @param attributeName
     *            é o atributo a ser recuperado de cada nodo.
     * @return Coleção de BigDecimals. Retorna uma coleção vazia caso não
     *         encontre o nó informado.
     */
    public static Collection<BigDecimal> getChildrenContentAsBigDecimalCollection(Element root, String elementName, String attributeName) {

        Collection<Element> children = root.getChildren(elementName);
        Collection<BigDecimal> bigDecimalColl = new ArrayList<BigDecimal>();

        for (Element child : children) {
            // A missing attribute gives null, and such a child is skipped.
            String text = child.getAttributeValue(attributeName);
            if (text == null) {
                continue;
            }
            try {
                BigDecimal numero = new BigDecimal(text);
                bigDecimalColl.add(numero);
            } catch (NumberFormatException ignored) {
            }
        }

        return bigDecimalColl;

    }

    /**
     * Esta classe oferece uma forma para busca por elementos utilizando uma
     * sintaxe semelhante ao XPath.<br>
     * Restrições: <br>
     * - Não suporta predicados.<br>
     *
     */
    public static class SimpleXPath {

        /**
         * List of XPathToken in path order. Built once by build and read only by search.
         */
        List tokens;
        boolean singleNode;
        int lastTokenIndex;
        Filter filter;

        public static SimpleXPath build(String path) {
            return build(path, null);
        }

        /**
         * @param path
         * @param filter
         *            é um filtro utilizado no elemento encontrado.
         * @return
         */
        public static SimpleXPath build(String path, Filter filter) {
            SimpleXPath xp = new SimpleXPath();
            xp.filter = filter;
            xp.tokens = new ArrayList();
            // Splitting on "/" produces empty strings where "//" or a leading "/" appears. For
            // example, "a//b" becomes ["a", "", "b"], and the empty entry marks "b" as anyLevel.
            String[] segments = path.split("/");
            boolean nextIsAnyLevel = false;

            for (int i = 0; i < segments.length; i++) {
                String token = segments[i].trim();

                // "." segments are dropped, so "./a" and "a" yield the same tokens.
                if (token.equals(".")) {
                    continue;
                } else if (token.length() == 0) {
                    // An empty segment makes the next named token match at any depth. A trailing
                    // "/" sets the flag but adds no token.
                    nextIsAnyLevel = true;
                    continue;
                }

                XPathToken tk = new XPathToken();

                tk.anyLevel = nextIsAnyLevel;
                tk.name = token;
                nextIsAnyLevel = false;

                xp.tokens.add(tk);
            }
            // This is -1 when the path has no named tokens. search then reads index 0 of an empty
            // list and throws IndexOutOfBoundsException.
            xp.lastTokenIndex = xp.tokens.size() - 1;

            return xp;
        }

        /**
         * Retorna o conteúdo textual do nó encontrado por <code>xPath</code>. Caso
         * não seja encontrado retorna <code>null</code>
         */
        public static String getNodeText(Element base, String xPath) {
            return getNodeText(base, xPath, null);
        }

        /**
         * Retorna o conteúdo textual do nó encontrado por <code>xPath</code>. Caso
         * não seja encontrado retorna <code>defValue</code>
         */
        public static String getNodeText(Element base, String xPath, String defValue) {
            SimpleXPath xp = SimpleXPath.build(xPath);
            Element e = xp.selectSingleNode(base);
            // The text is trimmed. A node that exists but is empty yields "", not defValue.
            return e == null ? defValue : e.getTextTrim();
        }

        public Element selectSingleNode(Element base) {
            // singleNode is an instance field set on every call, so one SimpleXPath must not run
            // selectSingleNode and selectNodes at the same time from different threads.
            singleNode = true;
            return (Element) search(base, 0);
        }

        public Collection<Element> selectNodes(Element base) {
            singleNode = false;
            return (Collection<Element>) search(base, 0);
        }

        public static Collection<Element> selectNodes(Element base, String xPath) {
            SimpleXPath xp = SimpleXPath.build(xPath);
            return xp.selectNodes(base);
        }

        /**
         * com filtro
         * @param base
         * @param xPath
         * @param filter
         * @return
         */
        public static Collection<Element> selectNodes(Element base, String xPath, Filter filter) {
            SimpleXPath xp = SimpleXPath.build(xPath, filter);
            return xp.selectNodes(base);
        }

        public static Element selectSingleNode(Element base, String xPath) {
            SimpleXPath xp = SimpleXPath.build(xPath);
            return xp.selectSingleNode(base);
        }

        /**
         * Seleciona o primeiro nó que é encontrado de acordo com o xPath.
         * @param base XML.
         * @param xPath do SimpleXPath.
         * @param filter O filtro é executado no Elemento encontrado e se aceito
         *        retorna esse elemento.
         * @return O primeiro nó encontrado, ou <code>null</code> se nenhum encontrado.
         */
        public static Element selectSingleNode(Element base, String xPath, Filter filter) {
            SimpleXPath xp = SimpleXPath.build(xPath, filter);
            return xp.selectSingleNode(base);
        }

        /**
         * Permite realizar o filtro de determinado elemento encontrado.
         *
         * Para que seja encontrado no selectSingleNode ou selectNodes o mesmo
         * deve ter sido retornado pelo método accept deste filtro. Esse filtro deve
         * implementado e passado no método build.
         *
         * @see Element
         */
        public interface Filter {

            /**
             * Se o elemento for aceito o mesmo pode tornar-se o elemento procurado
             * desde que atenda as outras condições do xPath;
             * @param element Elemento.
             * @return <code>true</code> se o elemento é aceito, e <code>false</code>
             *         se não.
             */
            public boolean accept(Element element);
        }

        /**
         * Recursive walk used by both selectSingleNode and selectNodes. In single mode it returns
         * the first Element found, or null. Otherwise it returns a List of every match, which may
         * be empty but is never null. The caller merges that List with addAll, so the return type
         * must stay consistent with the current value of singleNode.
         */
        private Object search(Element base, int tokenIndex) {
            XPathToken currentToken = (XPathToken) tokens.get(tokenIndex);
            List<Element> children = base != null ? base.getChildren()
                    : new ArrayList<Element>();
            List<Element> selectedNodes = null;

            if (!singleNode) {
                selectedNodes = new ArrayList<Element>();
            }

            // verificando se tem filhos imediatos com o mesmo nome
            // para direcionar o caminho de busca.
            Iterator ite = children.iterator();

            while (ite.hasNext()) {
                Element child = (Element) ite.next();

                // A "*" token matches any child name. Any other token must equal the child's local
                // name exactly, and the namespace is not compared.
                if (!currentToken.name.equals("*") && !currentToken.name.equals(child.getName())) {
                    continue;
                }

                // The filter is applied only to the node matched by the last token. For "a/b",
                // the filter decides on each "b", not on "a".
                if (filter != null && tokenIndex == lastTokenIndex && !filter.accept(child)) {
                    continue;
                }

                int nextTokenIndex = tokenIndex + 1;

                // The child matched the last token, so it is a result. For "a/b" the tokens are at
                // indexes 0 and 1 and lastTokenIndex is 1, so a match at index 1 ends the search here.
                if (nextTokenIndex > lastTokenIndex) { // chegou no último token
                    if (singleNode) { // getSingleNode
                        return child;
                    }
                    selectedNodes.add(child);
                } else {
                    // More tokens remain, so the search moves down into this child with the next
                    // token.
                    Object result = search(child, nextTokenIndex);
                    if (result != null) {
                        if (singleNode) {
                            return result;
                        }
                        selectedNodes.addAll((Collection) result);
                    }
                }
            }
            // verificando se tem algum filho que donha algum outro filho cujo
            // nome seja o token esperado
            // e direciona para esse caminho.
            if (currentToken.anyLevel) {
                // Tokens that came after "//" may also match deeper down. Each child is searched
                // again with the same token, so "//b" finds "b" at any depth. In multi mode a node
                // reachable both directly and through this pass may be added twice.
                ite = children.iterator();

                while (ite.hasNext()) {
                    Element child = (Element) ite.next();

                    Object result = search(child, tokenIndex);

                    if (result != null) {
                        if (singleNode) {
                            return result;
                        }
                        selectedNodes.addAll((Collection) result);
                    }
                }
            }
            // In single mode, reaching this point means neither pass found a match under this
            // base.
            if (singleNode) {
                return null;
            }
            return selectedNodes;
        }
    }

    /**
     * One path segment. anyLevel is true when "//" came before it.
     */
    private static class XPathToken {
        String name;
        boolean anyLevel;
    }

    /**
     * Citeração que permite que seja realizado um processamento para cada Filho
     * que está sendo filtrado.
     *
     * @see Element
     *
     * Exemplo de utilização: iterateOnChildren(<NOME_DO_FILHO>, <ORIGEM_FILHOS>, new ChildIterator() { public void nextChild(Element child) {
     * // lógica de processamento } });
     */
    public interface ChildIterator {
        /**
         * Método que executa um processamento referente a lógica recebendo o
         * Filho filtrado na busca.
         *
         * @param child
         *            Elemento.
         * @throws Exception
         *             Caso ocorra algo de errado na busca ou no processamento
         *             no caso de um erro personalizado.
         */
        public void nextChild(Element child) throws Exception;
    }

    /**
     * Hooks for buildXMLFromResultSet. It calls acceptColumn twice per column and formatColumn
     * once per accepted column. addCalculatedColumns runs after the regular columns of each row.
     */
    public interface RowBuilder {

        /**
         * Deve tratar as configuração das colunas dinâmicas computadas.
         */
        public void addCalculatedColumns(Element childElem, ResultSet rset) throws Exception;

        /**
         * Deve retornar o nome das colunas que devem ter seu somatório
         * computado.
         */
        public String[] getSumColumns();

        /**
         * Formata o valor de uma coluna. Se a coluna não deve ser exportada
         * não formata.
         */
        public Object formatColumn(Object value, String column);

        /**
         * Retorna se uma coluna deve ser exportada ou não. Se uma coluna não
         * deve ser exportada, formatColumn não é invocada para ela e seu valor
         * não é incluído no elemento.
         */
        public boolean acceptColumn(String column);

    }

	/**
	 * Sets the namespace on this element and on every descendant, children before parents. A
	 * "Signature" element and its whole subtree are left as they are. Changing them would alter
	 * the content a signature covers.
	 */
	public static void setNamespaceRecursively(Element rootElement, Namespace namespace) {
		
		List<Element> children = rootElement.getChildren();
		
		// This check runs before the children are visited, so nothing under Signature is touched
		// either.
		if ("Signature".equals(rootElement.getName())) {
			return;
		}
		for (Element child : children) {
            setNamespaceRecursively(child, namespace);
        }
		
		rootElement.setNamespace(namespace);
		
	}

	/**
	 * Parses a fragment and returns its root detached from the temporary Document, so it can be
	 * added to another tree. Empty input throws, even though the message speaks only of null.
	 */
	public static Element stringToElement(String elementString) throws Exception {
		if (StringUtils.isEmpty(elementString)) {
			throw new Exception("Não é possível converter null para Element.");
		}
		// A StringReader is used, so the characters are read as they are and the encoding
		// declared in the text is not used to decode it.
		InputSource bin = new InputSource(new StringReader(elementString));
		SAXBuilder saxBuilder = newSAXBuilder();
		Document doc = saxBuilder.build(bin);
	

		// detach is required. JDOM refuses to add an element that still has a parent.
		return (Element) doc.getRootElement().detach();
	}

	public static Collection<String> getChildrenContentAsStringCollection(
			Element root, String elementName) {
		
		Collection<Element> children = root.getChildren(elementName);
        Collection<String> stringColl = new ArrayList<String>();

        for (Element child : children) {
            String text = child.getText();
            stringColl.add(text);
        }

        return stringColl;
	}

	public static Collection<String> getChildrenContentAsStringCollection(
			Element root, String elementName, String attributeName) {
		
		Collection<Element> children = root.getChildren(elementName);
        Collection<String> stringColl = new ArrayList<String>();

        for (Element child : children) {
            // A missing attribute adds null to the collection, so the result has the same size as
            // the children list.
            String text = child.getAttributeValue(attributeName);
            stringColl.add(text);
        }

        return stringColl;
	}
	
	/**
	 * Keeps only characters allowed in XML 1.0 and drops the rest. Tab, LF and CR are the only
	 * control characters kept. null or empty input gives "".
	 */
	public static String keepingValidXMLChars(String in) {
        if (StringUtils.isEmpty(in)) {
            return "";
        }

        StringBuffer out = new StringBuffer();
        // mantém caracteres especiais que são váildos no padrão xml
        for (int i = 0; i < in.length(); i += Character.charCount(in.codePointAt(i))) {
            int current = in.codePointAt(i);
            if ((current == 0x9) || (current == 0xA) || (current == 0xD)
                    || ((current >= 0x20) && (current <= 0xD7FF))
                    || ((current >= 0xE000) && (current <= 0xFFFD))
                    || ((current >= 0x10000) && (current <= 0x10FFFF))) {
                out.appendCodePoint(current);
            }
        }
        return out.toString();
    }
	
	/**
	 * Checks only that the text is well-formed. No schema or DTD validation is done, since the
	 * builder does not load external DTDs.
	 */
	public static boolean isXMLValid(String test) {
        try {
            InputSource is = new InputSource(new StringReader(test));
            SAXBuilder saxBuilder = newSAXBuilder();
            saxBuilder.build(is);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

	  /**
	   * Each key is used as a regular expression by replaceAll. "&" and "'" have no special
	   * meaning in a regex, so they match literally.
	   */
	  public static String escapeInvalidXMLChars(String source) {
	        for (Entry<String, String> pair : REPLACE_MAP.entrySet()) {
	            source = source.replaceAll(pair.getKey(), pair.getValue());
	        }

	        return source;
	    }
}
