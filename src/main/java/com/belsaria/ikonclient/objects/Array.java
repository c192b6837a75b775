/*
 * A Vector whose string form is its JSON array; unless getArray is overridden, that form is an
 * empty array.
 */
package com.belsaria.ikonclient.objects;

import java.util.Vector;

import org.json.JSONArray;

abstract class Array<E> extends Vector<E> {

    JSONArray getArray() {
        return new JSONArray();
    }

    public String toString() {
        return getArray().toString();
    }

}
