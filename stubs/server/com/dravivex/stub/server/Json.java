/*
 * Part of the stand-in for the app's backend (see StubServer): the few JSON objects and arrays its
 * replies need, JDK only, with the method names of org.json so that the code reads like the app's.
 */
package com.dravivex.stub.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
	static final Object NULL = new Object() {
		@Override
		public String toString() {
			return "null";
		}
	};

	static final class Obj {
		final Map<String, Object> m = new LinkedHashMap<>();

		Obj() {
		}

		Obj(String text) {
			// Text whose top value is not an object fails here with ClassCastException, where
			// org.json throws JSONException.
			m.putAll(((Obj) new Parser(text).value()).m);
		}

		/**
		 * A null is kept as NULL, so has(k) stays true. In org.json, putting null removes the key.
		 */
		Obj put(String k, Object v) {
			m.put(k, v == null ? NULL : v);
			return this;
		}

		boolean has(String k) {
			return m.containsKey(k);
		}

		boolean isNull(String k) {
			return m.get(k) == null || m.get(k) == NULL;
		}

		Object get(String k) {
			// A missing key throws IllegalArgumentException here, not org.json's JSONException.
			if (!m.containsKey(k)) throw new IllegalArgumentException("no value for " + k);
			return m.get(k);
		}

		String getString(String k) {
			return String.valueOf(get(k));
		}

		int getInt(String k) {
			Object v = get(k);
			return v instanceof Number ? ((Number) v).intValue() : (int) Double.parseDouble(v.toString());
		}

		double getDouble(String k) {
			Object v = get(k);
			return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString());
		}

		boolean getBoolean(String k) {
			Object v = get(k);
			return v instanceof Boolean ? (Boolean) v : Boolean.parseBoolean(v.toString());
		}

		Obj getJSONObject(String k) {
			return (Obj) get(k);
		}

		Arr getJSONArray(String k) {
			return (Arr) get(k);
		}

		Obj optJSONObject(String k) {
			return m.get(k) instanceof Obj ? (Obj) m.get(k) : null;
		}

		Arr optJSONArray(String k) {
			return m.get(k) instanceof Arr ? (Arr) m.get(k) : null;
		}

		String optString(String k) {
			return optString(k, "");
		}

		String optString(String k, String def) {
			return isNull(k) ? def : getString(k);
		}

		boolean optBoolean(String k) {
			return !isNull(k) && getBoolean(k);
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<String, Object> e : m.entrySet()) {
				if (sb.length() > 1) sb.append(',');
				quote(sb, e.getKey());
				sb.append(':');
				write(sb, e.getValue());
			}
			return sb.append('}').toString();
		}
	}

	static final class Arr {
		final List<Object> l = new ArrayList<>();

		Arr put(Object v) {
			l.add(v == null ? NULL : v);
			return this;
		}

		int length() {
			return l.size();
		}

		Object get(int i) {
			return l.get(i);
		}

		String getString(int i) {
			return String.valueOf(l.get(i));
		}

		int getInt(int i) {
			Object v = l.get(i);
			return v instanceof Number ? ((Number) v).intValue() : (int) Double.parseDouble(v.toString());
		}

		Obj getJSONObject(int i) {
			return (Obj) l.get(i);
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder("[");
			for (Object v : l) {
				if (sb.length() > 1) sb.append(',');
				write(sb, v);
			}
			return sb.append(']').toString();
		}
	}

	static void write(StringBuilder sb, Object v) {
		// Numbers are written through their own toString, so a Double 3.0 comes out as 3.0 and NaN
		// as NaN. org.json writes 3 and refuses NaN.
		if (v instanceof String) quote(sb, (String) v);
		else sb.append(v);
	}

	static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c == '\n') sb.append("\\n");
			else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		sb.append('"');
	}

	private static final class Parser {
		final String s;
		int i;

		Parser(String s) {
			this.s = s;
		}

		char next() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
			if (i >= s.length()) throw new IllegalArgumentException("JSON ends early");
			return s.charAt(i);
		}

		Object value() {
			char c = next();
			if (c == '{') {
				Obj o = new Obj();
				i++;
				if (next() == '}') {
					i++;
					return o;
				}
				do {
					next();
					String k = string();
					if (next() != ':') throw new IllegalArgumentException("':' expected at " + i);
					i++;
					o.put(k, value());
				} while (sep('}'));
				return o;
			}
			if (c == '[') {
				Arr a = new Arr();
				i++;
				if (next() == ']') {
					i++;
					return a;
				}
				do a.put(value()); while (sep(']'));
				return a;
			}
			if (c == '"') return string();
			int start = i;
			while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
			String w = s.substring(start, i);
			if (w.equals("true") || w.equals("false")) return Boolean.valueOf(w);
			if (w.equals("null")) return NULL;
			// Whole numbers always become Long, where org.json gives Integer when the value fits.
			// An unquoted non-number word throws here instead of becoming a string.
			if (w.matches("-?\\d{1,18}")) return Long.parseLong(w);
			return Double.parseDouble(w);
		}

		boolean sep(char end) {
			char c = next();
			i++;
			if (c == ',') return true;
			if (c == end) return false;
			throw new IllegalArgumentException("',' or '" + end + "' expected at " + i);
		}

		String string() {
			StringBuilder sb = new StringBuilder();
			i++;
			for (char c; (c = s.charAt(i++)) != '"'; ) {
				if (c != '\\') {
					sb.append(c);
					continue;
				}
				c = s.charAt(i++);
				if (c == 'u') {
					sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
					i += 4;
				} else sb.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
			}
			return sb.toString();
		}
	}
}
