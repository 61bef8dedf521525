package ru.gartavio.jasmin.jabber;

import java.util.concurrent.atomic.AtomicInteger;

import ru.gartavio.jasmin.jabber.XML_ENGINE.Node;

/** Waits for the reply to a stanza sent with getID() as its id; JProfile puts the reply in slot and calls execute(). */
public abstract class PacketHandler
{
	private static final AtomicInteger counter=new AtomicInteger();
	private final String id;
	/** false: the handler is removed after its first reply. */
	public final boolean permanent;
	public Node slot;
	
	public PacketHandler(boolean permanent)
	{
		this.permanent=permanent;
		id="handler_"+counter.getAndIncrement();
	}
	
	public final String getID(){return id;}
	
	public abstract void execute();
}
