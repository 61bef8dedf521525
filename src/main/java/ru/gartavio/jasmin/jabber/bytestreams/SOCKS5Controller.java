/*
 * Runs both ends of a direct SOCKS5 bytestream over the profile's XMPP connection. A target (IN)
 * registers its sid in waiting at construction. When JProfile hands an offer to handle, a new
 * thread connects to the streamhost, performs the SOCKS5 handshake and answers streamhost-used. An
 * initiator (OUT) opens a one-shot server socket, accepts the handshake on its own thread and
 * sends the offer; a result reply to that offer means WORKING. Every outcome goes through report,
 * which acts on the first final state only. setReader and setEventListener must come before the
 * stream can become WORKING.
 */
package ru.gartavio.jasmin.jabber.bytestreams;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.gartavio.jasmin.jabber.JProfile;
import ru.gartavio.jasmin.jabber.PacketHandler;
import ru.gartavio.jasmin.jabber.XML_ENGINE.Node;

/**
 * A SOCKS5 bytestream (XEP-0065), direct connection only. OUT, the initiator, listens on the local address of the
 * profile's server connection and offers it as streamhost; IN, the target, connects to it and answers streamhost-used.
 */
public class SOCKS5Controller implements IOController
{
	public static final String NAMESPACE="http://jabber.org/protocol/bytestreams";
	
	public static enum Mode
	{
		IN,
		OUT
	}
	
	/** Targets waiting for the offer of their sid. */
	private static final Map<String,SOCKS5Controller> waiting=new ConcurrentHashMap<String,SOCKS5Controller>();
	
	private final JProfile profile;
	private final Mode mode;
	private final String partner_jid;
	private final String sid;
	private OnEventListener listener;
	/**
	 * Started by report on WORKING; it must be set before that happens.
	 */
	private Thread reader;
	private ServerSocket server;
	private Socket socket;
	/**
	 * Guarded by this; once a final state has been reported, later reports are ignored.
	 */
	private boolean closed=false;
	
	/** proxy is false wherever it is called: no proxy is offered. */
	public SOCKS5Controller(JProfile profile,Mode mode,String partner_jid,String sid,boolean proxy)
	{
		this.profile=profile;
		this.mode=mode;
		this.partner_jid=partner_jid;
		this.sid=sid;
		// Only targets wait for offers; an initiator is never put in the map.
		if(mode==Mode.IN) waiting.putIfAbsent(sid, this);
	}
	
	public final void setReader(Thread reader)
	{
		this.reader=reader;
	}
	
	@Override
	public final void setEventListener(OnEventListener listener)
	{
		this.listener=listener;
	}
	
	public final InputStream getInputStream()
	{
		// Valid only once the handshake has set socket; before that, socket is null.
		try{return socket.getInputStream();}
		catch(IOException e) {throw new IllegalStateException(e);}
	}
	
	public final OutputStream getOutputStream()
	{
		try{return socket.getOutputStream();}
		catch(IOException e) {throw new IllegalStateException(e);}
	}
	
	/** The SOCKS5 DST.ADDR of this stream: SHA1 of sid, initiator's and target's full JIDs, in hex. */
	private final byte[] hash() throws Exception
	{
		String own=profile.getFullJIDWithResource();
		// The initiator's JID always comes first. With sid "s1", initiator "b@x/r" and target
		// "a@x/p", both ends hash "s1b@x/ra@x/p".
		String ids=sid+(mode==Mode.OUT ? own+partner_jid : partner_jid+own);
		// %040x pads to 40 hex digits, restoring the leading zeros that BigInteger drops.
		return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(ids.getBytes("UTF-8")))).getBytes("UTF-8");
	}
	
	/** A SOCKS5 connect request (command 1) or its success reply (0) for a domain-name address and port 0. */
	private static byte[] socks(int command,byte[] address)
	{
		// 5 header bytes (version, command, reserved, address type, address length) plus the
		// address plus a 2-byte port. A 40-byte hash gives 47 bytes, and the zeroed reserved and
		// port bytes come from array defaults.
		byte[] message=new byte[address.length+7];
		message[0]=5;
		message[1]=(byte) command;
		message[3]=3;
		message[4]=(byte) address.length;
		System.arraycopy(address, 0, message, 5, address.length);
		return message;
	}
	
	private final void send(String type,String id,Node child)
	{
		Node iq=new Node("iq");
		iq.putParameter("to", partner_jid);
		iq.putParameter("type", type);
		iq.putParameter("id", id);
		Node query=new Node("query", "", NAMESPACE);
		query.putParameter("sid", sid);
		query.putChild(child);
		iq.putChild(query);
		profile.stream.write(iq, profile);
	}
	
	private final void report(State state)
	{
		// The check and the set happen under one lock, so when two threads report at once only one
		// final state wins. WORKING leaves closed false, so a later CLOSED or ERROR still closes
		// the sockets.
		synchronized(this)
		{
			if(closed) return;
			closed=(state!=State.WORKING);
		}
		// The reader starts outside the lock, on whichever thread reported success.
		if(state==State.WORKING) reader.start();
		else
		{
			// Two-argument remove, so another controller registered under the same sid stays in
			// the map.
			waiting.remove(sid, this);
			// Closing the sockets also unblocks a pending accept or a blocked read on them.
			try{if(server!=null) server.close();}catch(Exception e) {}
			try{if(socket!=null) socket.close();}catch(Exception e) {}
		}
		// The listener runs on the reporting thread and outside the lock.
		if(listener!=null) listener.onStateChanged(state);
	}
	
	@Override
	public final void open()
	{
		try
		{
			// The local address of the XMPP socket is the interface the peer is offered, so the
			// offer points at an address this host really uses.
			InetAddress address=profile.stream.socket.getLocalAddress();
			// Port 0 lets the system choose a free port; the backlog of 1 suits the single
			// connection expected.
			server=new ServerSocket(0, 1, address);
			new Thread(){
				@Override
				public void run()
				{
					try
					{
						// Accepts exactly one connection; a later close() makes accept throw,
						// which ends this thread through the catch.
						Socket connection=server.accept();
						DataInputStream in=new DataInputStream(connection.getInputStream());
						// greeting: version 5 and the methods offered; "no authentication" is taken
						if(in.readUnsignedByte()!=5) throw new IOException("Not SOCKS5");
						// Skips the method list and always selects method 0, no authentication, in
						// the answer below.
						in.readFully(new byte[in.readUnsignedByte()]);
						connection.getOutputStream().write(new byte[]{5, 0});
						// Version, command, reserved byte and address type of the connect request
						// are read but not checked.
						in.readFully(new byte[4]);
						byte[] requested=new byte[in.readUnsignedByte()];
						in.readFully(requested);
						// The 2 port bytes are read and ignored.
						in.readFully(new byte[2]);
						// The requested address must equal this stream's hash; the comparison
						// takes the same time whichever byte differs.
						if(!MessageDigest.isEqual(requested, hash())) throw new IOException("Wrong SOCKS5 address");
						// Set before the success reply, so the streamhost-used handler below sees
						// it only if the handshake finished first.
						socket=connection;
						connection.getOutputStream().write(socks(0, requested));
					}
					catch(Exception e) {report(IOController.State.ERROR);}
				}
			}.start();
			PacketHandler used=new PacketHandler(false){
				@Override
				public void execute()
				{
					// A result that arrives before the handshake set socket, or an error reply,
					// reports CANCELED.
					report("result".equals(slot.getParameter("type")) && socket!=null ? State.WORKING : State.CANCELED);
				}
			};
			// Registered before the offer is sent, so the reply cannot reach the reader thread
			// before its handler is in place.
			profile.putPacketHandler(used);
			Node host=new Node("streamhost");
			host.putParameter("jid", profile.getFullJIDWithResource());
			host.putParameter("host", address.getHostAddress());
			host.putParameter("port", String.valueOf(server.getLocalPort()));
			send("set", used.getID(), host);
		}
		catch(Exception e) {report(State.ERROR);}
	}
	
	/** An offer from the profile: the target waiting for its sid connects to the streamhost. */
	public static final void handle(JProfile profile,final Node offer)
	{
		// An offer for an unknown sid is ignored and gets no reply.
		final SOCKS5Controller target=waiting.get(offer.findFirstLocalNodeByNameAndNamespace("query", NAMESPACE).getParameter("sid"));
		// Runs on a new thread because connecting blocks, and the profile's reader thread must
		// keep dispatching.
		if(target!=null) new Thread(){
			@Override
			public void run()
			{
				target.connect(offer);
			}
		}.start();
	}
	
	private final void connect(Node offer)
	{
		try
		{
			// Only the first streamhost in the offer is tried.
			Node host=offer.findFirstLocalNodeByNameAndNamespace("streamhost", NAMESPACE);
			socket=new Socket(host.getParameter("host"), Integer.parseInt(host.getParameter("port")));
			DataInputStream in=new DataInputStream(socket.getInputStream());
			// Greeting: version 5, one method, method 0 (no authentication). The 2-byte answer is
			// read without being checked.
			socket.getOutputStream().write(new byte[]{5, 1, 0});
			in.readFully(new byte[2]);
			// The same array holds the reply, because a successful reply echoes the same 47-byte
			// layout.
			byte[] reply=socks(1, hash());
			socket.getOutputStream().write(reply);
			in.readFully(reply);
			// Byte 1 of the reply is the status, and 0 means success.
			if(reply[1]!=0) throw new IOException("SOCKS5 connect refused");
			Node used=new Node("streamhost-used");
			used.putParameter("jid", host.getParameter("jid"));
			// Sent with the offer's own id, so the initiator's one-shot handler receives it as a
			// result.
			send("result", offer.getParameter("id"), used);
			report(State.WORKING);
		}
		catch(Exception e) {report(State.ERROR);}
	}
	
	@Override
	public final void close()
	{
		// After any earlier final state this does nothing, because report ignores it.
		report(State.CLOSED);
	}
}
