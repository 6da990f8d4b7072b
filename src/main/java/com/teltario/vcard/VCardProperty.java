/*
 * Holds one parsed property line. The constructor upper-cases the name, addParam stores parameters
 * under upper-cased keys with comma-split, upper-cased values, and parseProperty fills values in
 * order.
 */
package com.teltario.vcard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One property line of a vCard entry, decoded: upper-case name, parameters (bare 2.1 parameters
 * count as TYPE) and the value split at unescaped ';'.
 */
public class VCardProperty {

    public final String name;
    public final Map<String, List<String>> params = new HashMap<String, List<String>>();
    public final List<String> values = new ArrayList<String>();

    public VCardProperty(String name) {
        // Locale.US keeps case mapping independent of the device locale, so "version" always
        // becomes "VERSION".
        this.name = name.toUpperCase(Locale.US);
    }

    public String getValue() {
        return values.isEmpty() ? "" : values.get(0);
    }

    public List<String> getParam(String key) {
        List<String> list = params.get(key);
        // An absent key yields a fresh empty list that is not stored, so adding to it changes
        // nothing.
        return list == null ? new ArrayList<String>() : list;
    }

    void addParam(String key, String value) {
        key = key.toUpperCase(Locale.US);
        List<String> list = params.get(key);
        if (list == null) {
            list = new ArrayList<String>();
            params.put(key, list);
        }
        // A repeated key adds to its list: TYPE=home then TYPE=work,voice gives [HOME, WORK,
        // VOICE].
        for (String part : value.split(",")) {
            list.add(part.toUpperCase(Locale.US));
        }
    }
}
