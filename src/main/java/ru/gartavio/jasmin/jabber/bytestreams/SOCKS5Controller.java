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
 * A SOCKS5 bytestream (XEP-0065) with a direct connection. OUT is the initiator: open() listens on the local
 * address of the profile's server connection and offers it as streamhost. IN is the target: it connects to the
 * streamhost offered for its sid and answers streamhost-used.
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
	private Thread reader;
	private ServerSocket server;
	private Socket socket;
	private boolean closed=false;
	
	/** Only direct connections are made: proxy is false wherever it is called, and no proxy is offered. */
	public SOCKS5Controller(JProfile profile,Mode mode,String partner_jid,String sid,boolean proxy)
	{
		this.profile=profile;
		this.mode=mode;
		this.partner_jid=partner_jid;
		this.sid=sid;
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
		try{return socket.getInputStream();}
		catch(IOException e) {throw new IllegalStateException(e);}
	}
	
	public final OutputStream getOutputStream()
	{
		try{return socket.getOutputStream();}
		catch(IOException e) {throw new IllegalStateException(e);}
	}
	
	/** The SOCKS5 DST.ADDR of this stream: SHA1 of sid, initiator's and target's full JIDs, in hex. */
	private final String hash() throws Exception
	{
		String own=profile.getFullJIDWithResource();
		String ids=sid+(mode==Mode.OUT ? own+partner_jid : partner_jid+own);
		return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(ids.getBytes("UTF-8"))));
	}
	
	private final void report(State state)
	{
		synchronized(this)
		{
			if(closed) return;
			closed=(state!=State.WORKING);
		}
		if(state==State.WORKING) reader.start();
		else
		{
			waiting.remove(sid, this);
			try{if(server!=null) server.close();}catch(Exception e) {}
			try{if(socket!=null) socket.close();}catch(Exception e) {}
		}
		if(listener!=null) listener.onStateChanged(state);
	}
	
	@Override
	public final void open()
	{
		try
		{
			InetAddress address=profile.stream.socket.getLocalAddress();
			server=new ServerSocket(0, 1, address);
			PacketHandler used=new PacketHandler(false){
				@Override
				public void execute()
				{
					report("result".equals(slot.getParameter("type")) && socket!=null ? State.WORKING : State.CANCELED);
				}
			};
			profile.putPacketHandler(used);
			Node iq=new Node("iq");
			iq.putParameter("to", partner_jid);
			iq.putParameter("type", "set");
			iq.putParameter("id", used.getID());
			Node query=new Node("query", "", NAMESPACE);
			query.putParameter("sid", sid);
			query.putParameter("mode", "tcp");
			Node host=new Node("streamhost");
			host.putParameter("jid", profile.getFullJIDWithResource());
			host.putParameter("host", address.getHostAddress());
			host.putParameter("port", String.valueOf(server.getLocalPort()));
			query.putChild(host);
			iq.putChild(query);
			new Thread(){
				@Override
				public void run()
				{
					try
					{
						Socket connection=server.accept();
						DataInputStream in=new DataInputStream(connection.getInputStream());
						// greeting: version, methods; we take "no authentication"
						if(in.readUnsignedByte()!=5) throw new IOException("Not SOCKS5");
						in.readFully(new byte[in.readUnsignedByte()]);
						connection.getOutputStream().write(new byte[]{5, 0});
						// connect: version, command, reserved, address type 3, address, port
						byte[] request=new byte[4];
						in.readFully(request);
						byte[] address=new byte[in.readUnsignedByte()];
						in.readFully(address);
						in.readFully(new byte[2]);
						if(!new String(address, "UTF-8").equals(hash())) throw new IOException("Wrong SOCKS5 address");
						socket=connection;
						connection.getOutputStream().write(reply(address));
					}
					catch(Exception e) {report(IOController.State.ERROR);}
				}
			}.start();
			profile.stream.write(iq, profile);
		}
		catch(Exception e) {report(State.ERROR);}
	}
	
	private static byte[] reply(byte[] address)
	{
		byte[] reply=new byte[address.length+7];
		reply[0]=5;
		reply[3]=3;
		reply[4]=(byte) address.length;
		System.arraycopy(address, 0, reply, 5, address.length);
		return reply;
	}
	
	/** An offer from the profile: the target waiting for its sid connects to the streamhost. */
	public static final void handle(final JProfile profile,final Node iq)
	{
		final SOCKS5Controller target=waiting.get(iq.findFirstLocalNodeByNameAndNamespace("query", NAMESPACE).getParameter("sid"));
		if(target!=null) new Thread(){
			@Override
			public void run()
			{
				target.connect(iq);
			}
		}.start();
	}
	
	private final void connect(Node offer)
	{
		try
		{
			Node host=offer.findFirstLocalNodeByNameAndNamespace("streamhost", NAMESPACE);
			socket=new Socket(host.getParameter("host"), Integer.parseInt(host.getParameter("port")));
			DataInputStream in=new DataInputStream(socket.getInputStream());
			OutputStream out=socket.getOutputStream();
			out.write(new byte[]{5, 1, 0});
			in.readFully(new byte[2]);
			byte[] address=hash().getBytes("UTF-8");
			byte[] request=reply(address);
			request[1]=1;
			out.write(request);
			byte[] answer=new byte[address.length+7];
			in.readFully(answer);
			if(answer[1]!=0) throw new IOException("SOCKS5 connect refused");
			
			Node iq=new Node("iq");
			iq.putParameter("to", partner_jid);
			iq.putParameter("type", "result");
			iq.putParameter("id", offer.getParameter("id"));
			Node query=new Node("query", "", NAMESPACE);
			query.putParameter("sid", sid);
			Node used=new Node("streamhost-used");
			used.putParameter("jid", host.getParameter("jid"));
			query.putChild(used);
			iq.putChild(query);
			profile.stream.write(iq, profile);
			report(State.WORKING);
		}
		catch(Exception e) {report(State.ERROR);}
	}
	
	@Override
	public final void close()
	{
		report(State.CLOSED);
	}
}
