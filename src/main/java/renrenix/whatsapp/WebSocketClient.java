/*
 * Wraps the Java-WebSocket client to exchange JSON objects with a chat server. The constructor
 * connects synchronously and sends a ping. send serializes a JSON object and refuses when the
 * socket is closed. Each library callback goes to a WebSocketConsumer, or is printed when there is
 * none. main is a manual test that streams numbered messages to a random channel.
 */
package renrenix.whatsapp;

import java.io.IOException;
import java.net.URI;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import softlenz.util.Logger;
import softlenz.util.Str;
import softlenz.web.ToInterfaceException;

public class WebSocketClient extends org.java_websocket.client.WebSocketClient {
	private static final Logger LOGGER = Logger.getLogger();

	public static void main(String[] args) throws Exception {
		// The channel is a random number from 0 to 9999, formatted by Str.str0 to width 5 and
		// appended to the base URL taken from a system property.
		final String url = System.getProperty("renrenix.chat.url", "ws://chat.example")+"/canal/"+Str.str0((int)(Math.random()*10000),5);		
		final WebSocketClient x = new WebSocketClient(url, new WebSocketConsumer() {
			@Override
			public void onWebSocketOpen(WebSocketClient zapBotClient) {
				LOGGER.debug("onWebSocketOpen");
			}
			@Override
			public void onWebSocketMessage(WebSocketClient zapBotClient, JSONObject j) {
				LOGGER.debug("onWebSocketMessage:"+j);			
			}
			@Override
			public void onWebSocketError(WebSocketClient zapBotClient, Throwable e) {
				LOGGER.debug("onWebSocketError: "+e);
			}
			@Override
			public void onWebSocketClose(WebSocketClient zapBotClient) {
				LOGGER.debug("onWebSocketClose");
			}
		});
		// Sends up to 100000 messages 10 ms apart. Once the connection closes, send throws and
		// main ends.
		for (int i=0; i<100000;i++) {
			x.send(new JSONObject("{\"x\":"+i+"}"));
			LOGGER.debug("sleep "+i);
			Thread.sleep(10);}
		LOGGER.debug("FIM");
	}

	public static int counter = 0;
	/**
	 * Numbers the instances in creation order so their printed log lines can be told apart.
	 */
	public int id = counter++;
	private WebSocketConsumer bot;
	private String entryPoint;
	private Date lastReceived;
	private Date lastSent;

	public WebSocketClient(final String entryPoint, WebSocketConsumer bot) throws Exception {
		super(new URI(entryPoint));
		// The consumer is stored before connecting, so callbacks fired while the connection opens
		// already reach it.
		this.bot = bot;
		this.entryPoint = entryPoint;
        // Waits up to 10 seconds. On failure the socket is closed and ToInterfaceException names
        // the URL, so a constructed client has always connected.
        if (connectBlocking(10, TimeUnit.SECONDS)) {
			send(new JSONObject().put("ping", true).put("now", new Date().getTime()));
		} else {
			close();
			throw new ToInterfaceException("Não foi possível se conectar ao servidor:\n   "+entryPoint);
		}
	}

	public void send(JSONObject jFicha) 
	throws IOException {
		if (isOpen()) {
			super.send(jFicha.toString());
			// lastSent changes only after a successful send; lastReceived is its counterpart, set
			// in onMessage.
			lastSent = new Date();
		} else {			
			throw new ToInterfaceException("Não está conectado");
		}
	}

	@Override
	public void onMessage(String message) {
		// A message that is not JSON, or an exception from the consumer, is dropped and logged.
		// lastReceived is set even then.
		try {
			lastReceived = new Date();
			JSONObject j = new JSONObject(message);		
			if (bot != null) {
				bot.onWebSocketMessage(this, j);
			} else {
				System.out.println("onMessage: " + this.id+" - "+message);
			}
		} catch (Exception e) {
			System.out.println("onMessage: " + this.id + " - " + e + " - " + message);
		}
	}

	@Override
	public void onOpen(ServerHandshake handshakedata) {
		if (bot != null) {
			bot.onWebSocketOpen(this);
		} else {
			System.out.println("onOpen: " + this.id);
		}
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		if (bot != null) {
			bot.onWebSocketClose(this);
		} else {
			System.out.println("onClose: " + this.id +" code:"+code+"  reason:"+reason+"  remote:"+remote);
		}
	}

	@Override
	public void onError(Exception e) {
		if (bot != null) {
			bot.onWebSocketError(this,e);
		} else {
			System.out.println("onError: " + this.id);
			e.printStackTrace();
		}
	}

	/**
	 * Each callback receives the client, so one consumer can serve several connections. Messages
	 * arrive already parsed as JSON.
	 */
	public static interface WebSocketConsumer {

		void onWebSocketOpen(WebSocketClient zapBotClient);
		void onWebSocketClose(WebSocketClient zapBotClient);
		void onWebSocketError(WebSocketClient zapBotClient, Throwable e);
		void onWebSocketMessage(WebSocketClient zapBotClient, JSONObject j);
	}

}
