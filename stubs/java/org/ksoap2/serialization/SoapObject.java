// Replaces the ksoap2 SOAP client (org.ksoap2), which no registry here serves: an element with named properties.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	String namespace;
	String name;
	List<String> propNames = new ArrayList<String>();
	List<Object> propValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		propNames.add(name);
		propValues.add(value);
		return this;
	}

	public int getPropertyCount() {
		return propValues.size();
	}

	public Object getProperty(int index) {
		return propValues.get(index);
	}

	public String getPropertyAsString(String name) {
		int i = propNames.indexOf(name);
		if (i < 0)
			throw new RuntimeException("illegal property: " + name);
		return String.valueOf(propValues.get(i));
	}
}
