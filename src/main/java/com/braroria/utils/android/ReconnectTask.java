package com.braroria.utils.android;

import com.braroria.utils.android.TcpClient.State;

import java.util.TimerTask;

class ReconnectTask extends TimerTask{

	private TcpClient client;
	
	public ReconnectTask(TcpClient client){
		this.client = client;
	}
	
	@Override
	public void run() {
		// A client that is already closed is never reconnected by this task.
		if(client.state==State.CLOSED){return;}
		try {
			// TRYRECONNECT ends any reader left on the lost connection while the socket is rebuilt.
			client.state = State.TRYRECONNECT;
			client.connect();
			// Signs in again with the stored session id and account.
			client.getService().getSendReceiver().signin(
					PreferencesUtils.get("sessionid"), 
					PreferencesUtils.get("account"), 
					true);
		} catch (Exception e) {
			// The state stays TRYRECONNECT, so the next task tries again.
			client.getReconnectTimer().schedule(new ReconnectTask(client), 10000); // 10秒后重连
		}
	}
}
