/*
 * A bidirectional data channel: open() starts it, and the listener gets state changes and received
 * data.
 */
package ru.gartavio.jasmin.jabber.bytestreams;

/** A data stream between two Jabber clients. */
public interface IOController
{
	/**
	 * WORKING means data may flow; the other three states are final.
	 */
	public static enum State
	{
		WORKING,
		CANCELED,
		CLOSED,
		ERROR
	}
	
	public static interface OnEventListener
	{
		public void onStateChanged(State state);
		public void OnData(byte[] data, int length);
	}
	
	public void open();
	public void close();
	public void setEventListener(OnEventListener listener);
}
