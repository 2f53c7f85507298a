/*
 * Wraps a list of strings and synchronizes each access on the list itself. add skips values
 * already present, and Parce rebuilds the list from a ';'-separated string.
 */
package com.brasalio.c_otaxi2;

import java.util.ArrayList;
import java.util.List;

public class TSimpleList {
	public List<String> Value = null;

	TSimpleList() {
		Value = null;
		Value = new ArrayList<String>();
	}

	public void add(String inValue) {
		if (!check(inValue)) {
			synchronized (Value) {
				Value.add(inValue);
			}
		}
	}

	public void clear() {
		synchronized (Value) {
			Value.clear();
		}
	}

	public Boolean check(String inValue) {
		synchronized (Value) {
			for (int i = 0; i < Value.size(); i++) {
				if (inValue.equals(Value.get(i))) {
					return true;
				}
			}
		}
		return false;
	}

	public void Parce(String inValue) {
		synchronized (Value) {
			String tmpSt = "";
			Value.clear();
			tmpSt = inValue;
			int pos = tmpSt.indexOf(";");
			while (pos != -1) {
				tmpSt = tmpSt.substring(pos + 1);
				pos = tmpSt.indexOf(";");
			}
			tmpSt = inValue;
			pos = tmpSt.indexOf(";");
			// Only text followed by ';' becomes an item, so "a;b;" yields a and b, and any text
			// after the last ';' is not added.
			while (pos != -1) {
				Value.add(tmpSt.substring(0, pos));
				tmpSt = tmpSt.substring(pos + 1);
				pos = tmpSt.indexOf(";");
			}
		}
	}
}
