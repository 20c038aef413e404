/*
 * XMLOutputter subclass that, for each element it prints with more than one child, first removes
 * all of that element's Text children. For example, <a>x<b/></a> prints as <a><b/></a>. Removal
 * goes through the element's live content list, so the document itself loses that text.
 */
package br.com.meldaria.ws;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Text;
import org.jdom.output.XMLOutputter;

public class XMLOutter extends XMLOutputter {
    @Override
    protected void printElement(Writer out, Element element, int level, NamespaceStack namespaces) throws IOException {

        List children = element.getContent();
        if (children.size() > 1) {
            Iterator ite = children.iterator();
            while (ite.hasNext()) {
                Content content = (Content) ite.next();
                if (content instanceof Text) ite.remove();
            }
        }

        super.printElement(out, element, level, namespaces);
    }

}
