/*
 * Models one XML element as a tag name, an optional text value stored as a String, a map of
 * attributes and an ordered list of child elements. The put methods return this, so a tree can be
 * built by chaining calls. The typed getters convert the text or an attribute and return the
 * caller's fallback when it is missing or cannot be parsed, logging parse failures through
 * LibRestClientLog. toString writes the tree back out as XML text. parse reads a stream with
 * XmlPullParser: getChild turns each start tag into a node, and parse hangs those nodes under a
 * temporary root before returning the first one.
 */
package com.lge.lib.http.client.net.response;

import com.lge.lib.http.client.unit.CharSets;
import com.lge.lib.http.client.util.LibRestClientLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * @class XMLNode
 * XMLNode
 *         XML Root Element
 */
@SuppressWarnings("unused")
public final class XMLNode {
	/**
	 * Tag name; the constructor makes sure it is neither null nor empty, and getNodes(String) and
	 * containsChild rely on that when they call equals on it.
	 */
	private String name = null;
	/**
	 * Null means the element has no text, and toString then writes child nodes instead.
	 */
	private String value = null;
	private ArrayList<XMLNode> childNodes = null;
	private HashMap<String, String> attributes = null;

	/**
	 * Constructor
	 * @param name - XML tag name
	 * @param value - XML tag value
	 * @throws IllegalArgumentException
	 * @throws NullPointerException
	 */
	public XMLNode(String name, Object value) throws IllegalArgumentException, NullPointerException {

		if (name == null) {
			throw new NullPointerException("Invalid name");
		}
		if (name.isEmpty()) {
			throw new IllegalArgumentException("Invalid name");
		}
		// String.valueOf on an array gives its identity text rather than its elements, so arrays
		// are refused before anything is stored.
		if (value != null && value.getClass().isArray()) {
			throw new IllegalArgumentException("Not support Array type");
		}

		this.name = name;
		if (value != null) {
			// Any non-null object is stored as its String.valueOf text, for example 42 becomes
			// "42" and Boolean.TRUE becomes "true".
			this.value = String.valueOf(value);
		}
		this.childNodes = new ArrayList<XMLNode>();
		this.attributes = new HashMap<String, String>();
	}

	/**
	 * Constructor
	 * @param name - XML tag name
	 * @throws IllegalArgumentException
	 * @throws NullPointerException
	 */
	public XMLNode(String name) throws IllegalArgumentException, NullPointerException {

		this(name, null);
	}

	/**
	 * get Tag name
	 * @return
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * get XML Tag's Text value
	 * @return
	 */
	public String getValueString(String fallback) {

		return (this.value != null) ? this.value : fallback;
	}

	/**
	 * get XML Tag's Text value (Integer)
	 * @return
	 */
	public int getValueInt(int fallback) {

		int result = fallback;
		if (this.value == null) {
			// A missing value only logs a warning here; the long, double and boolean getters
			// return their fallback without logging.
			LibRestClientLog.W("Invalid key");
		}
		else {
			try {
				// Parsing is strict decimal: "12" gives 12, but "1.5" or " 12" throws
				// NumberFormatException, which is logged and leaves the fallback in place.
				result = Integer.valueOf(this.value).intValue();
			}
			catch (NumberFormatException e) {
				LibRestClientLog.E(e);
			}
		}

		return result;
	}

	/**
	 * get XML Tag's Text value (Long)
	 * @return
	 */
	public long getValueLong(long fallback) {

		long result = fallback;
		if (this.value != null) {
			try {
				result = Long.valueOf(this.value).longValue();
			}
			catch (NumberFormatException e) {
				LibRestClientLog.E(e);
			}
		}

		return result;
	}

	/**
	 * get XML Tag's Text value (Double)
	 * @return
	 */
	public double getValueDouble(double fallback) {

		double result = fallback;
		if (this.value != null) {
			try {
				result = Double.valueOf(this.value).doubleValue();
			}
			catch (NumberFormatException e) {
				LibRestClientLog.E(e);
			}
		}

		return result;
	}

	/**
	 * get XML Tag's Text value (Boolean)
	 * @return
	 */
	public boolean getValueBoolean(boolean fallback) {

		boolean result = fallback;
		if (this.value != null) {
			// Only "true" in any letter case gives true; any other text, such as "1" or "yes",
			// gives false rather than the fallback.
			result = Boolean.valueOf(this.value).booleanValue();
		}

		return result;
	}

	/**
	 * get attribute value of this tag
	 * @return
	 */
	public String getAttributeString(String name, String fallback) {

		String result = fallback;
		if (name == null) {
			LibRestClientLog.W("Invalid name");
		}
		else {
			// An absent attribute comes back from the map as null, and the next line replaces that
			// null with fallback.
			result = this.attributes.get(name);
			result = (result != null) ? result : fallback;
		}
		return result;
	}

	/**
	 * get attribute value of this tag
	 * @return
	 */
	public int getAttributeInt(String name, int fallback) {

		int result = fallback;
		if (name == null) {
			LibRestClientLog.W("Invalid name");
		}
		else {
			String value = this.attributes.get(name);
			try {
				// For an absent attribute value is null; Integer.valueOf(null) throws
				// NumberFormatException, so the fallback is kept and the error is logged.
				result = Integer.valueOf(value).intValue();
			}
			catch (NumberFormatException e) {
				LibRestClientLog.E(e);
			}
		}
		return result;
	}

	/**
	 * get attribute value of this tag
	 * @return
	 */
	public long getAttributeLong(String name, long fallback) {

		long result = fallback;
		if (name == null) {
			LibRestClientLog.W("Invalid name");
		}
		else {
			String value = this.attributes.get(name);
			try {
				// As with int, a null value or non-integer text throws NumberFormatException and
				// leaves the fallback.
				result = Long.valueOf(value).longValue();
			}
			catch (NumberFormatException e) {
				LibRestClientLog.E(e);
			}
		}
		return result;
	}

	/**
	 * get attribute value of this tag
	 * @return
	 */
	public double getAttributeDouble(String name, double fallback) {

		double result = fallback;
		if (name == null) {
			LibRestClientLog.W("Invalid name");
		}
		else {
			String value = this.attributes.get(name);
			try {
				result = Double.valueOf(value).doubleValue();
			}
			catch (NumberFormatException | NullPointerException e) {
				LibRestClientLog.E(e);
			}
		}
		return result;
	}

	/**
	 * get attribute value of this tag
	 * @return
	 */
	public boolean getAttributeBoolean(String name, boolean fallback) {

		boolean result = fallback;
		if (name == null) {
			LibRestClientLog.W("Invalid name");
		}
		else {
			String value = this.attributes.get(name);
			try {
				// Boolean.valueOf never throws and maps null or any text other than "true" (any
				// case) to false, so an absent attribute returns false, not fallback.
				result = Boolean.valueOf(value).booleanValue();
			}
			catch (Exception e) {
				LibRestClientLog.E(e);
			}
		}
		return result;
	}

	/**
	 * get attributes
	 * @return
	 */
	public Map<String, String> getAttributes() {

		// Returns the node's own map, so changes made by the caller change what toString writes.
		return this.attributes;
	}

	/**
	 * get children elements
	 * @return
	 */
	public List<XMLNode> getNodes() {

		// Returns the node's own list; adding or removing entries here changes this node's
		// children.
		return this.childNodes;
	}

	/**
	 * get children elements by name
	 * @return
	 */
	public List<XMLNode> getNodes(String name) {

		if (name == null) {
			throw new NullPointerException("Invalid name");
		}

		// A fresh list is built on each call, in child order, so changing the result leaves this
		// node untouched.
		List<XMLNode> newChild = new ArrayList<XMLNode>();
		for (XMLNode node : this.childNodes) {
			if (node.getName().equals(name)) {
				newChild.add(node);
			}
		}

		return newChild;
	}

	/**
	 * check contain a attribute
	 * @param name
	 * @return
	 */
	public boolean containsAttribute(String name) {

		if (name == null) {
			LibRestClientLog.W("Invalid name");
			// A null name gives false with a warning, whereas getNodes(String) throws for null.
			return false;
		}

		return this.attributes.containsKey(name);
	}

	/**
	 * check contain a child
	 * @param name
	 * @return
	 */
	public boolean containsChild(String name) {

		if (name == null) {
			LibRestClientLog.W("Invalid name");
			return false;
		}

		for (XMLNode child : this.childNodes) {
			if (child.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * put XML tag text value
	 * @param value - XML tag text value
	 * @return this
	 * @throws IllegalArgumentException
	 */
	public XMLNode putValue(Object value) {

		if (value != null && value.getClass().isArray()) {
			throw new IllegalArgumentException("Not support Array type.");
		}

		// Null leaves any earlier text as it is, so text cannot be cleared here; a later non-null
		// value replaces the earlier one.
		if (value != null) {
			this.value = String.valueOf(value);
		}

		return this;
	}

	/**
	 * put XML tag attribute
	 * @param name - XML tag attribute name
	 * @param value - XML tag attribute value
	 * @return this
	 */
	public XMLNode putAttribute(String name, Object value) {

		if (value != null && value.getClass().isArray()) {
			throw new IllegalArgumentException("Not support Array type");
		}

		// A null name or null value is skipped without notice; putting an existing name again
		// overwrites its value.
		if (name != null && value != null) {
			this.attributes.put(name, String.valueOf(value));
		}

		return this;
	}

	/**
	 * put XML tag element
	 * @param node - XML tag element
	 * @return this
	 */
	public XMLNode putNode(XMLNode node) {

		if (node != null) {
			this.childNodes.add(node);
		}
		return this;
	}

	/**
	 * put XML tag elements
	 *
	 * @param nodes - list of XML tag element
	 * @return this
	 */
	public XMLNode putNodes(List<XMLNode> nodes) {

		if (nodes != null) {
			// The given nodes are appended after the existing children, in list order.
			this.childNodes.addAll(nodes);
		}
		return this;
	}

	/**
	 * XMLNode to String (Without indents)
	 * @return
	 */
	@Override
	public String toString() {

		return toString(0, 0);
	}

	/**
	 * XMLNode to String (With indent space)
	 * @return
	 */
	public String toString(int indentSpaces) {

		return toString(0, indentSpaces);
	}

	/**
	 * XMLNode to String impl (With indent)
	 * @param depth
	 * @param indentSpaces
	 * @return
	 */
	private String toString(int depth, int indentSpaces) {

		// Example: node a holding child b with text "x" and indentSpaces 2 gives the declaration,
		// "\r\n<a>", "\r\n  <b>x</b>", "\r\n</a>"; with 0 it gives the declaration then
		// "<a><b>x</b>\r\n</a>".
		StringBuffer buffer = new StringBuffer();
		if (depth == 0) {
			// Only the outermost call, at depth 0, writes the declaration; children are called
			// with depth + 1, so they never repeat it.
			buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		}

		if (indentSpaces > 0) {
			// Each level is indented by depth * indentSpaces spaces, e.g. depth 2 with 4 spaces
			// gives 8.
			buffer.append("\r\n" + getSpaces(depth * indentSpaces));
		}

		buffer.append("<" + this.name);
		/*
		 * add tag attributes
		 */
		if (this.attributes.size() > 0) {
			// Attributes come out in HashMap iteration order, which need not match the order they
			// were put.
			for (String attName : this.attributes.keySet()) {
				buffer.append(" " + attName + "=\"" + escape(this.attributes.get(attName)) + "\"");
			}
		}
		buffer.append(">");

		/*
		 * add tag value or child nodes
		 */
		if (value != null) {
			// Text takes precedence: when a value is set, child nodes are not written at all.
			buffer.append(escape(value));
		}
		else if (childNodes.size() > 0) {
			for (XMLNode node : this.childNodes) {
				buffer.append(node.toString(depth + 1, indentSpaces));
			}
			// This line break is written even when indentSpaces is 0, so a parent with children
			// always has "\r\n" before its closing tag.
			buffer.append("\r\n");
			if (indentSpaces > 0) {
				buffer.append(getSpaces(depth * indentSpaces));
			}
		}

		buffer.append("</" + this.name + ">");

		return buffer.toString();
	}

	/**
	 * Escapes the characters that would end text or a quoted attribute, so parse gives them back.
	 */
	private static String escape(String text) {

		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Gives a run of count spaces; a count of zero or less gives an empty string.
	 */
	private String getSpaces(int count) {

		StringBuffer buffer = new StringBuffer();
		for (int index = 0; index < count; index++) {
			buffer.append(" ");
		}
		return buffer.toString();
	}

	/**
	 * parsing
	 *
	 * @param in
	 * @return
	 * @throws XmlPullParserException
	 * @throws NullPointerException
	 * @throws IOException
	 */
	public static XMLNode parse(InputStream in) throws XmlPullParserException, NullPointerException, IOException {

		if (in == null) {
			throw new NullPointerException("Invalid InputStream");
		}

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// Namespace processing is on, so getName later returns the local name without any prefix.
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();

		xpp.setInput(in, CharSets.UTF_8.getName());

		/*
		 * make a XMLNode(fake)
		 */
		XMLNode fakeRoot = new XMLNode("fakeRoot");
		// Each top-level start tag is turned into a subtree by getChild and attached to fakeRoot;
		// the loop keeps advancing until END_DOCUMENT.
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {

			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				XMLNode node = getChild(xpp);
				if (node != null) {
					fakeRoot.putNode(node);
				}
				break;
			}

			eventType = xpp.next();
		}
		// The first attached element is returned; if the stream has no start tag the list is empty
		// and get(0) throws IndexOutOfBoundsException.
		return fakeRoot.getNodes().get(0);
	}

	/**
	 * Parsing sub elements
	 *
	 * @param xpp
	 * @return
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private static XMLNode getChild(XmlPullParser xpp) throws XmlPullParserException, IOException {

		int eventType = xpp.getEventType();

		// Any event other than a start tag yields null, so callers can hand every event here and
		// simply skip text, comments and end tags.
		if (eventType != XmlPullParser.START_TAG) {
			return null;
		}

		XMLNode node = new XMLNode(xpp.getName());
		/*
		 * Attribute
		 */
		for (int index = 0; index < xpp.getAttributeCount(); index++) {
			String attName = xpp.getAttributeName(index);
			String attValue = xpp.getAttributeValue(index);
			node.putAttribute(attName, attValue);
		}

		/*
		 * Text node or Child node
		 */
		String text = null;
		eventType = xpp.next();
		// Text is taken only when it is the very first event after the start tag and is not pure
		// whitespace; the node then gets a value and no children.
		if (eventType == XmlPullParser.TEXT && !xpp.isWhitespace()) {
			text = xpp.getText();
			node.putValue(text);
			// Moves on to this element's own end tag, as the branch below does, so the caller goes
			// on with the next sibling.
			int depth = xpp.getDepth();
			while (xpp.next() != XmlPullParser.END_TAG || xpp.getDepth() > depth) {
			}
		}
		else {
			// Otherwise each following event is passed to getChild recursively, and any element it
			// returns is added, until the parser reports an END_TAG event.
			while (eventType != XmlPullParser.END_TAG) {
				XMLNode child = getChild(xpp);
				if (child != null) {
					node.putNode(child);
				}
				eventType = xpp.next();
			}
		}

		return node;
	}
}
