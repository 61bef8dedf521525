/*
 * Models an XML element as a mutable tree that JProfile uses for every stanza. parse builds a tree
 * from an XmlPullParser at a start tag, and code can also build one by hand with putParameter and
 * putChild. toString serializes it with single-quoted attributes, escaped text and self-closing
 * empty elements. findFirstLocalNodeByNameAndNamespace searches a tree depth-first.
 */
package ru.gartavio.jasmin.jabber.XML_ENGINE;

import org.xmlpull.v1.XmlPullParser;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** An XML element: its name, text, namespace, attributes and children. */
public class Node
{
	public final String name;
	/**
	 * Text content. Both constructors start it at "", and parse appends each text event to it.
	 */
	public String value;
	/**
	 * When null, no xmlns attribute is written, and the node never matches a namespace search.
	 */
	public final String xmlns;
	/**
	 * Insertion-ordered, so attributes are written in the order they were put.
	 */
	private final Map<String,String> params=new LinkedHashMap<String,String>();
	public final ArrayList<Node> childs=new ArrayList<Node>();
	
	public Node(String name)
	{
		// An empty value and no children serialize as a self-closing tag, e.g. "<presence/>".
		this(name, "", null);
	}
	
	public Node(String name,String value,String xmlns)
	{
		this.name=name;
		this.value=value;
		this.xmlns=xmlns;
	}
	
	public final void putParameter(String name,String value)
	{
		params.put(name, value);
	}
	
	public final String getParameter(String name)
	{
		return params.get(name);
	}
	
	public final void putChild(Node child)
	{
		childs.add(child);
	}
	
	/** This node or its first descendant with that name and namespace, else null. */
	public final Node findFirstLocalNodeByNameAndNamespace(String name,String xmlns)
	{
		// Pre-order depth-first search: the node itself, then each child's subtree in order. The
		// xmlns argument must not be null.
		if(this.name.equals(name) && xmlns.equals(this.xmlns)) return this;
		for(Node child:childs)
		{
			Node found=child.findFirstLocalNodeByNameAndNamespace(name, xmlns);
			if(found!=null) return found;
		}
		return null;
	}
	
	/** Reads the element at the parser's START_TAG up to its END_TAG. */
	public static Node parse(XmlPullParser parser) throws Exception
	{
		Node node=new Node(parser.getName(), "", parser.getNamespace());
		for(int i=0;i<parser.getAttributeCount();i++) node.putParameter(parser.getAttributeName(i), parser.getAttributeValue(i));
		int event;
		// Nested end tags are consumed by the recursive calls, so the first END_TAG seen here is
		// this element's own.
		while((event=parser.next())!=XmlPullParser.END_TAG)
		{
			if(event==XmlPullParser.START_TAG) node.putChild(parse(parser));
			else if(event==XmlPullParser.TEXT) node.value+=parser.getText();
			else throw new EOFException("Stream end reached");
		}
		return node;
	}
	
	private static String escape(String text)
	{
		// "&" is replaced first so that the entities added afterwards are not escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}
	
	@Override
	public String toString()
	{
		StringBuilder xml=new StringBuilder("<").append(name);
		if(xmlns!=null) xml.append(" xmlns='").append(escape(xmlns)).append('\'');
		for(Map.Entry<String,String> param:params.entrySet()) xml.append(' ').append(param.getKey()).append("='").append(escape(param.getValue())).append('\'');
		// Example: an iq with type set and a bind child in namespace ns gives "<iq
		// type='set'><bind xmlns='ns'/></iq>".
		if(value.isEmpty() && childs.isEmpty()) return xml.append("/>").toString();
		xml.append('>').append(escape(value));
		for(Node child:childs) xml.append(child);
		return xml.append("</").append(name).append('>').toString();
	}
}
