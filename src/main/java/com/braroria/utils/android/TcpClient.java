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
	private InetSocketAddress scoketAddress;
	private DataOutputStream dataOutStream;
	BufferedReader in;
	private LdbService service;
	private Timer reconnectTimer;
	/**
	 * TRYRECONNECT pauses the reader thread; CLOSED ends it.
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
		this.scoketAddress = new InetSocketAddress(domain,port);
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
		String s=null;
		try {
			// null at end of stream or after an IOException, and the handler receives that null.
			s=in.readLine();
		} catch (IOException e) {
			reconnect();
		}
		return s;
	}
	
	public void reconnect(){
		// The Timer is created on first use; every call schedules one more task 10 seconds out.
		if(reconnectTimer==null){reconnectTimer = new Timer();}
		reconnectTimer.schedule(new ReconnectTask(this), 10000); // 10秒后重连
	}
	/**
	 * Static, so retry counting is shared by all TcpClient instances.
	 */
	public static int connectCount=0;
	
	public void connect() throws IOException{
		transport = new Socket();
		try {
			// 3-second timeout, with up to 2 more recursive attempts before the exception is
			// rethrown.
			transport.connect(scoketAddress, 3000);
		} catch (IOException ioe) {
			if(connectCount<2){
				connectCount++;
				connect();
			}else{
				throw ioe;
			}
		}
		connectCount=0;
		dataOutStream = new DataOutputStream(transport.getOutputStream());
		in=new BufferedReader( new InputStreamReader(transport.getInputStream()));
		this.state=State.ACTIVE;
		// The reader spins while reconnecting, exits on CLOSED, and otherwise hands each line to
		// the handler every 500 ms.
		new Thread(){
			@Override
			public void run() {
				while(true){
					while( state==TcpClient.State.TRYRECONNECT ){continue;}
					if( state==TcpClient.State.CLOSED ){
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
	
	public void close(){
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
