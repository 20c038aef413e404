package br.com.meldaria.jape.metadata.xml;

import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.ReferenceLink;

import com.meldaria.util.xml.AbstractXMLElement;
import com.meldaria.util.xml.XMLAttributeValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A <reference name=".." target-entity=".." relation-type="one-to-one|one-to-many"> of an
 * <entity>, joined through its <link> children. Optional: element-name (default the name),
 * value-object, map-key, map-type, load-policy (once|always|cascade|periodicaly, default once),
 * load-period (seconds), cascade (comma list of delete, update, insert), nullable, lazy-load
 * (default true), force-one-to-one, sorted-by, criteria, condition, description, provider.
 */
public class ReferenceElement extends AbstractXMLElement
	implements
		EntityReference {

	private static final String[] LOAD_POLICIES = {"once", "always", "cascade", "periodicaly"};

	private String name;

	private String targetEntity;

	private int relationType;

	private String elementName;

	private String valueObjectName;

	private String mapKey;

	private String mapType;

	private int loadPolicy;

	private int loadPeriod;

	private int cascade;

	private boolean nullable;

	private boolean lazyLoad;

	private boolean forceOneToOneCardinality;

	private String sortedBy;

	private String criteria;

	private String condition;

	private String description;

	private String providerName;

	private Collection members = new ArrayList();

	private Map parameters = new HashMap();

	@Override
	public String getIdentifier() {
		return name;
	}

	@Override
	public void handleElement(final Attributes atts,
			final AbstractXMLElement parent) throws SAXException {
		if (!(parent instanceof EntityElement)) {
			throw new SAXException(
					"Estrutura de descritor inválida. <reference> deve ser filho direto de <entity>.");
		}
		XMLAttributeValidator.validate(atts, "reference", "name,target-entity,relation-type");

		this.name = atts.getValue("name");
		this.targetEntity = atts.getValue("target-entity");
		final String strRelation = atts.getValue("relation-type");
		if (strRelation.equals("one-to-one")) {
			this.relationType = ONE_TO_ONE_RELATION;
		} else if (strRelation.equals("one-to-many")) {
			this.relationType = ONE_TO_MANY_RELATION;
		} else {
			throw new SAXException(
					"Elemento 'reference' com atributo 'relation-type' inválido (one-to-one|one-to-many): " + strRelation);
		}

		this.elementName = atts.getValue("element-name") == null ? name : atts.getValue("element-name");
		this.valueObjectName = atts.getValue("value-object");
		this.mapKey = atts.getValue("map-key");
		this.mapType = atts.getValue("map-type");
		this.sortedBy = atts.getValue("sorted-by");
		this.criteria = atts.getValue("criteria");
		this.condition = atts.getValue("condition");
		this.description = atts.getValue("description");
		this.providerName = atts.getValue("provider");
		this.nullable = Boolean.valueOf(atts.getValue("nullable"));
		this.lazyLoad = !"false".equalsIgnoreCase(atts.getValue("lazy-load"));
		this.forceOneToOneCardinality = Boolean.valueOf(atts.getValue("force-one-to-one"));

		final String strPolicy = atts.getValue("load-policy");
		this.loadPolicy = LOAD_ONCE;
		if (strPolicy != null) {
			this.loadPolicy = -1;
			for (int i = 0; i < LOAD_POLICIES.length; i++) {
				if (LOAD_POLICIES[i].equals(strPolicy)) {
					this.loadPolicy = i;
				}
			}
			if (this.loadPolicy == -1) {
				throw new SAXException(
						"Elemento 'reference' com atributo 'load-policy' inválido (once|always|cascade|periodicaly): " + strPolicy);
			}
		}

		final String strPeriod = atts.getValue("load-period");
		if (strPeriod != null) {
			this.loadPeriod = Integer.parseInt(strPeriod.trim());
		}

		final String strCascade = atts.getValue("cascade");
		if (strCascade != null) {
			final StringTokenizer tokens = new StringTokenizer(strCascade, ", ");
			while (tokens.hasMoreTokens()) {
				final String token = tokens.nextToken();
				if (token.equals("delete")) {
					this.cascade |= DELETE_CASCADE;
				} else if (token.equals("update")) {
					this.cascade |= UPDATE_CASCADE;
				} else if (token.equals("insert")) {
					this.cascade |= INSERT_CASCADE;
				} else {
					throw new SAXException(
							"Elemento 'reference' com atributo 'cascade' inválido (delete,update,insert): " + strCascade);
				}
			}
		}
	}

	/**
	 * Takes the <link> children as members, in document order.
	 */
	@Override
	public void endElement() {
		for (final Iterator ite = getChildByName("link").iterator(); ite.hasNext();) {
			addMember((ReferenceLink) ite.next());
		}
	}

	@Override
	public void addMember(final ReferenceLink link) {
		members.add(link);
	}

	@Override
	public int getCascade() {
		return cascade;
	}

	@Override
	public String getCondition() {
		return condition;
	}

	@Override
	public String getCriteria() {
		return criteria;
	}

	@Override
	public String getElementName() {
		return elementName;
	}

	@Override
	public int getLoadPeriod() {
		return loadPeriod;
	}

	@Override
	public int getLoadPolicy() {
		return loadPolicy;
	}

	@Override
	public String getMapKey() {
		return mapKey;
	}

	@Override
	public String getMapType() {
		return mapType;
	}

	@Override
	public Collection getMembers() {
		return members;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Map getParameters() {
		return parameters;
	}

	@Override
	public Object getParameter(final String paramName) {
		return parameters.get(paramName);
	}

	@Override
	public String getProviderName() {
		return providerName;
	}

	@Override
	public int getRelationType() {
		return relationType;
	}

	@Override
	public boolean isForceOneToOneCardinality() {
		return forceOneToOneCardinality;
	}

	@Override
	public boolean isLazyLoad() {
		return lazyLoad;
	}

	@Override
	public boolean isNullable() {
		return nullable;
	}

	@Override
	public void putParameter(final String paramName, final Object parameter) {
		parameters.put(paramName, parameter);
	}

	@Override
	public void setCriteria(final String criteria) {
		this.criteria = criteria;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getTargetEntity() {
		return targetEntity;
	}

	@Override
	public String getSortedBy() {
		return sortedBy;
	}

	@Override
	public String getValueObjectName() {
		return valueObjectName;
	}

	@Override
	public String toString() {
		return "[Reference-> name=" + name + ",target=" + targetEntity + ",links=" + members + "]";
	}
}
