package com.braroria.utils.android;

import com.braroria.ldb.LdbService;
import com.braroria.ldb.RecevierMessageHandler;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;

/**
 * TCP连接客户端
 *
 */
public class TcpClient {
	private Socket transport;
	private InetSocketAddress socketAddress;
	private DataOutputStream dataOutStream;
	BufferedReader in;
	private LdbService service;
	private Timer reconnectTimer;
	/**
	 * TRYRECONNECT (a reconnect is pending) and CLOSED end the reader thread.
	 */
	public static enum State{INITED,ACTIVE,TRYRECONNECT,CLOSED,SIGNINED};
	public State state=State.INITED;
	private RecevierMessageHandler handler;
	
	/**
	 * regist servie and handler
	 * @param domain
	 * @param service
	 */
	public TcpClient(String domain,int port,LdbService service,RecevierMessageHandler handler){
		this.socketAddress = new InetSocketAddress(domain,port);
		this.service = service;
		this.handler = handler;
	}
	
	public void write(Object message){
		try {
			// writeUTF adds a 2-byte length and uses modified UTF-8, so the encoded text must fit
			// in 65535 bytes. Beyond that an IOException is thrown and a reconnect is scheduled.
			dataOutStream.writeUTF("\n"+message.toString()+"\n"); 
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// A failed write schedules a reconnect; the message itself is not resent.
			reconnect();
		}
	}
	
	public String read(){
		BufferedReader reader=in;
		String s=null;
		try {
			s=reader.readLine();
		} catch (IOException e) {
		}
		// null at end of stream or after an IOException: the connection is lost, and it is
		// reconnected unless connect() has already replaced it.
		if(s==null){reconnect(reader);}
		return s;
	}
	
	public void reconnect(){
		reconnect(in);
	}
	
	/**
	 * One reconnect at a time: the state stays TRYRECONNECT until a reconnect succeeds, and a
	 * closed client is not reconnected.
	 */
	private synchronized void reconnect(BufferedReader lost){
		if(lost!=in || state==State.TRYRECONNECT || state==State.CLOSED){return;}
		state=State.TRYRECONNECT;
		// The Timer is created on first use.
		if(reconnectTimer==null){reconnectTimer = new Timer();}
		reconnectTimer.schedule(new ReconnectTask(this), 10000); // 10秒后重连
	}
	/**
	 * Static, so retry counting is shared by all TcpClient instances.
	 */
	public static int connectCount=0;
	
	public void connect() throws IOException{
		// The previous socket, a lost or a failed one, is closed with its streams.
		if(transport!=null){transport.close();}
		transport = new Socket();
		try {
			// 3-second timeout, with up to 2 more recursive attempts before the exception is
			// rethrown.
			transport.connect(socketAddress, 3000);
		} catch (IOException ioe) {
			if(connectCount<2){
				connectCount++;
				connect();
				return;
			}else{
				connectCount=0;
				throw ioe;
			}
		}
		connectCount=0;
		synchronized(this){
			dataOutStream = new DataOutputStream(transport.getOutputStream());
			in=new BufferedReader( new InputStreamReader(transport.getInputStream()));
			this.state=State.ACTIVE;
		}
		final BufferedReader reader=in;
		// The reader hands each line to the handler every 500 ms. It ends when the client is
		// closed, when its connection is lost (the reconnect starts a new reader) or replaced.
		new Thread(){
			@Override
			public void run() {
				while(true){
					if( state==TcpClient.State.CLOSED || state==TcpClient.State.TRYRECONNECT || in!=reader ){
						return;
					}
					handler.execute(TcpClient.this.read());
					try {
						sleep(500);
					} catch (InterruptedException e) {
					}
				}
			}
		}.start();
	}
	
	public synchronized void close(){
		try {
			dataOutStream.close();
			in.close();
			transport.close();
		} catch (IOException e) {
		}finally{
			// State becomes CLOSED even when closing a stream throws.
			this.state=State.CLOSED;
		}
	}

	public Timer getReconnectTimer() {
		return reconnectTimer;
	}

	public LdbService getService() {
		return service;
	}
}
