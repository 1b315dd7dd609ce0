/*
 * Tests StructuredStorageJSON: reading typed values from parsed text, treating missing keys and
 * JSON null as absent, and editing nested arrays through the handles that setArray and
 * addStructure return.
 */
package com.valsaro.metrorbt.foundation.persistent.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valsaro.metrorbt.foundation.persistent.ExceptionKeyIsNotExist;
import com.valsaro.metrorbt.foundation.persistent.IIndexedStorage;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonStorageTest {

    @Test
    public void readsValuesAndTreatsNullAsAbsent() throws Exception {
        StructuredStorageJSON storage =
                StructuredStorageJSON.createFromString("{\"a\":\"12\",\"n\":null,\"o\":{\"b\":true}}");
        // The string "12" is read as the integer 12.
        assertEquals(12, storage.getValueAsInteger("a"));
        // A key holding JSON null counts as absent.
        assertFalse(storage.isExist("n"));
        // A missing key gives null when read as a string, but reading it as an integer throws
        // ExceptionKeyIsNotExist, as checked below.
        assertNull(storage.getValueAsString("missing"));
        assertTrue(storage.getStructure("o").getValueAsBoolean("b"));
        try {
            storage.getValueAsInteger("missing");
            fail();
        } catch (ExceptionKeyIsNotExist expected) {
        }
        // Text whose top level is an array, and empty text, both give null rather than a storage.
        assertNull(StructuredStorageJSON.createFromString("[1]"));
        assertNull(StructuredStorageJSON.createFromString(""));
    }

    @Test
    public void changesToNestedArraysShowInTheParent() throws Exception {
        StructuredStorageJSON root = new StructuredStorageJSON();
        // The returned handle stays linked to root, so the edits below appear when root is
        // serialized.
        IIndexedStorage list = root.setArray("list");
        list.addValueAsString("a");
        IStructuredStorage item = list.addStructure();
        item.setValueAsLong("id", 7L);
        list.addValueAsString("c");

        // Serializes and parses again, so the structure at index 1 must survive the round trip.
        IIndexedStorage read = StructuredStorageJSON.createFromString(root.toString()).getArray("list");
        assertEquals(3, read.count());
        assertEquals(7L, read.getStructure(1).getValueAsLong("id"));

        // Index 1 is the nested structure, so removing it succeeds; index 5 is out of range, so
        // that removal returns false.
        assertTrue(list.remove(1));
        assertFalse(list.remove(5));
        assertEquals("{\"list\":[\"a\",\"c\"]}", root.toString());
        list.clear();
        assertEquals("{\"list\":[]}", root.toString());
    }
}
