/*
 * Holds one XMPP client connection. connect() runs login on a new thread: a TCP socket to the
 * JID's domain, a stream header, SASL PLAIN, a stream restart, resource binding, the roster, then
 * initial presence. After that the same thread reads stanzas forever and dispatches them. A reply
 * whose id matches a registered PacketHandler goes to that handler, a jaudio stanza goes to
 * SessionManager and a bytestream offer goes to SOCKS5Controller. Other threads send through
 * stream. full_jid is set last, so a non-null value means login finished.
 */
package ru.gartavio.jasmin.jabber;

import android.util.Base64;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.gartavio.jasmin.jabber.XML_ENGINE.Node;
import ru.gartavio.jasmin.jabber.audio.AudioSession;
import ru.gartavio.jasmin.jabber.audio.SessionManager;
import ru.gartavio.jasmin.jabber.bytestreams.SOCKS5Controller;

/** One Jabber account: its connection to the server of its JID's domain, its roster and the handlers waiting for replies. */
public class JProfile
{
	/** The connection to the server. */
	public static class Stream
	{
		/**
		 * Public because SOCKS5Controller reads its local address to pick the streamhost
		 * interface.
		 */
		public Socket socket;
		private Writer out;
		
		/**
		 * Synchronized so that stanzas written from several threads are never interleaved on the
		 * wire.
		 */
		private synchronized void send(String xml) throws IOException
		{
			out.write(xml);
			out.flush();
		}
		
		public final void write(Node node,JProfile profile)
		{
			try
			{
				send(node.toString());
			}
			catch(IOException e) {e.printStackTrace();}
		}
	}
	
	public final Stream stream=new Stream();
	
	private final String jid;
	private final String password;
	private String full_jid;
	private XmlPullParser parser;
	/**
	 * Concurrent maps: the reader thread fills and removes entries while other threads look them
	 * up or register handlers.
	 */
	private final Map<String,JContact> contacts=new ConcurrentHashMap<String,JContact>();
	private final Map<String,PacketHandler> handlers=new ConcurrentHashMap<String,PacketHandler>();
	
	public JProfile(String jid,String password)
	{
		this.jid=jid;
		this.password=password;
	}
	
	/** Connects and logs in on a thread of its own, which then hands on every stanza that arrives. */
	public final void connect()
	{
		// The loop ends only by an exception, for example the EOFException at stream end. The
		// exception is printed and the thread exits.
		new Thread(){
			@Override
			public void run()
			{
				try
				{
					login();
					while(true) dispatch(read());
				}
				catch(Exception e) {e.printStackTrace();}
			}
		}.start();
	}
	
	private final void login() throws Exception
	{
		// "alice@localhost" gives user "alice" and domain "localhost". A JID without '@' throws
		// here, inside the connect thread.
		String[] parts=jid.split("@");
		String user=parts[0], domain=parts[1];
		// 5222 is the standard XMPP client port. The domain is also used as the host name.
		stream.socket=new Socket(domain, 5222);
		stream.out=new OutputStreamWriter(stream.socket.getOutputStream(), "UTF-8");
		// One reader serves both stream openings, because openStream replaces only the parser on
		// top of it.
		Reader in=new InputStreamReader(stream.socket.getInputStream(), "UTF-8");
		openStream(domain, in);
		// SASL PLAIN payload: an empty authorization id, NUL, user, NUL, password, Base64 without
		// line breaks.
		Node auth=new Node("auth", Base64.encodeToString(("\0"+user+"\0"+password).getBytes("UTF-8"), Base64.NO_WRAP), "urn:ietf:params:xml:ns:xmpp-sasl");
		auth.putParameter("mechanism", "PLAIN");
		stream.write(auth, this);
		// Any answer other than success, such as a failure element, aborts the login.
		if(!read().name.equals("success")) throw new IOException("Login failed for "+jid);
		// After SASL success the stream restarts with a fresh header and a fresh parser on the
		// same reader.
		openStream(domain, in);
		// Binds without asking for a resource, so the server picks one; the jid child of the
		// result is the full JID.
		String bound=query("set", "bind", "urn:ietf:params:xml:ns:xmpp-bind").findFirstLocalNodeByNameAndNamespace("jid", "urn:ietf:params:xml:ns:xmpp-bind").value;
		for(Node item:query("get", "query", "jabber:iq:roster").findFirstLocalNodeByNameAndNamespace("query", "jabber:iq:roster").childs)
		{
			JContact contact=new JContact();
			// The roster name is used when present, else the item's JID.
			contact.name=item.getParameter("name")==null ? item.getParameter("jid") : item.getParameter("name");
			// Keyed by the item's JID, which getContact later looks up with a bare JID.
			contacts.put(item.getParameter("jid"), contact);
		}
		stream.write(new Node("presence"), this);
		// Assigned last, after presence is sent, so callers polling getFullJIDWithResource see
		// non-null only once login is complete.
		full_jid=bound;
	}
	
	private final void openStream(String domain,Reader in) throws Exception
	{
		// The root element stays open for the whole session, so it is written by hand and not as a
		// Node.
		stream.send("<?xml version='1.0'?><stream:stream to='"+domain+"' version='1.0' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>");
		parser=Xml.newPullParser();
		parser.setInput(in);
		// Moves onto the stream:stream start tag without reading it as a Node, since that element
		// closes only at stream end.
		parser.nextTag();
		// Reads and discards the stream:features element that follows the header.
		read();
	}
	
	/** The next stanza of the stream. */
	private final Node read() throws Exception
	{
		// Reaching the stream's closing tag, or anything other than a start tag, ends the session.
		if(parser.nextTag()!=XmlPullParser.START_TAG) throw new EOFException("Stream closed by the server");
		return Node.parse(parser);
	}
	
	/** Sends an iq with one empty child, the child's name as id, and waits for its result before stanzas are handed on. */
	private final Node query(String type,String name,String xmlns) throws Exception
	{
		// The child's name doubles as the id: a bind query gets id "bind" and a roster query gets
		// id "query".
		Node iq=new Node("iq");
		iq.putParameter("type", type);
		iq.putParameter("id", name);
		iq.putChild(new Node(name, "", xmlns));
		stream.write(iq, this);
		Node reply;
		// Stanzas with any other id read during login are dropped, not dispatched.
		do reply=read(); while(!name.equals(reply.getParameter("id")));
		// An error reply throws and aborts the login.
		if(!"result".equals(reply.getParameter("type"))) throw new IOException("Refused: "+iq);
		return reply;
	}
	
	/**
	 * Only result and error stanzas reach a registered handler. A set or get that reuses a
	 * handler's id falls through to the jaudio and bytestream checks.
	 */
	private final void dispatch(Node stanza)
	{
		String id=stanza.getParameter("id");
		String type=stanza.getParameter("type");
		PacketHandler handler=(id==null) ? null : handlers.get(id);
		if(handler!=null && ("result".equals(type) || "error".equals(type)))
		{
			// A one-shot handler is removed before it runs; a permanent one stays for later
			// replies with the same id.
			if(!handler.permanent) handlers.remove(id);
			// Runs on the reader thread, so a slow execute() delays every later stanza.
			handler.slot=stanza;
			handler.execute();
		}
		else if(stanza.findFirstLocalNodeByNameAndNamespace("jaudio", AudioSession.NAMESPACE)!=null) SessionManager.handle(this, stanza);
		else if("set".equals(type) && stanza.findFirstLocalNodeByNameAndNamespace("query", SOCKS5Controller.NAMESPACE)!=null) SOCKS5Controller.handle(this, stanza);
	}
	
	/** The bound JID with its resource; null until the login is done. */
	public final String getFullJIDWithResource()
	{
		return full_jid;
	}
	
	/** The roster item of a bare JID, else null. */
	public final JContact getContact(String jid)
	{
		return contacts.get(jid);
	}
	
	public final void putPacketHandler(PacketHandler handler)
	{
		// Handler ids come from a global counter, so they differ; registering the same handler
		// again replaces its entry.
		handlers.put(handler.getID(), handler);
	}
}
