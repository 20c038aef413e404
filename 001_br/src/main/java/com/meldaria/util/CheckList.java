/*
 * Collects checklist items and renders them as a JDOM tree: a checkList element with one item
 * child per entry, in the collection's iteration order.
 */
package com.meldaria.util;

import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Element;

public class CheckList {

	private Collection<CheckListItem> items = new ArrayList<CheckListItem>();

	public void addItem(CheckListItem item) {
		items.add(item);
	}

	public void addItem(String description, String details, boolean checked) {
		items.add(new CheckListItem(description, details, checked));
	}

	/**
	 * Each item gets a description attribute only when the description is non-null. It gets a
	 * details child element holding the text only when details is non-null. The checked attribute,
	 * true or false, is always written.
	 */
	public Element asXML() {
		Element checkListElement = new Element("checkList");

		Element itemElement;
		for (CheckListItem checkListItem : items) {
			itemElement = new Element("item");

			String description = checkListItem.getDescription();
			if (description != null) {
				itemElement.setAttribute("description", description);
			}

			String details = checkListItem.getDetails();
			if (details != null) {
				Element detailsElement = new Element("details");
				detailsElement.addContent(details);

				itemElement.addContent(detailsElement);
			}

			itemElement.setAttribute("checked",
					Boolean.toString(checkListItem.isChecked()));

			checkListElement.addContent(itemElement);
		}

		return checkListElement;
	}

	/**
	 * Returns the live collection, so changes made through it alter what asXML renders.
	 */
	public Collection<CheckListItem> getItems() {
		return items;
	}

	public void setItems(Collection<CheckListItem> items) {
		this.items = items;
	}

	/**
	 * This is an inner, non-static class, so creating one outside CheckList needs an enclosing
	 * instance, as in checkList.new CheckListItem().
	 */
	public class CheckListItem {

		private String description;
		private String details;
		private boolean checked;

		public CheckListItem() {
		}

		public CheckListItem(String description, String details,
				boolean checked) {
			this.description = description;
			this.details = details;
			this.checked = checked;
		}

		public String getDescription() {
			return description;
		}

		public String getDetails() {
			return details;
		}

		public boolean isChecked() {
			return checked;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public void setDetails(String details) {
			this.details = details;
		}

	}

}
