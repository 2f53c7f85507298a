/*
 * Background thread that writes queued strings to an output stream, each followed by CRLF; send()
 * queues a message and wakes the thread, and StopThread() empties the queue and ends the loop. The
 * constructor starts the thread itself.
 */
package com.brasalio.c_otaxi2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class Sender extends Thread
{
    public OutputStream os;
	Vector MsgList = null;
	boolean isWhile = true;
	public Sender(OutputStream sock)
	{
		os = sock;
		MsgList = new Vector();
		this.start();
	}
	public synchronized void send(String res)
	{
		MsgList.add(res);
		notify();
	}
    public synchronized void run()
    {
    	while(isWhile)
    	{
    		if (MsgList.size() == 0)
    		{
    			try{wait();}
    			catch(InterruptedException ie) { isWhile = false; }
    		}
    		String message = null;
    		if (MsgList.size() > 0) message = (String)MsgList.firstElement();
    		// The queue is still empty after waking, as after StopThread or an interrupt, so the
    		// thread exits.
    		if (message == null) break;
    		// run holds the monitor while writing, so send blocks until the current write
    		// finishes.
    		try
    		{
				os.write(message.getBytes());
		    	os.write("\r\n".getBytes());
		    	os.flush();
    		}
	        catch(IOException ioe)
	        {
	            ioe.printStackTrace();
	        }
	    	// the message is dropped even when writing failed
	    	MsgList.removeElement(message);
    	}
    }
	public synchronized void StopThread()
	{
		MsgList.clear();
		isWhile = false;
		notify();
		System.out.println("StopThreadSender");			
	}
}
