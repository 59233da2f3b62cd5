/*
 * Runs as a service that connects to an MQTT broker, answers ping requests and lets the rest of
 * the program publish JSON status, messages and errors under a configured base topic.
 * setProperties stores the topic and broker settings, run starts connecting in the background and
 * then pings every 300 seconds, and connectComplete subscribes to the getPing subtopic so
 * messageArrived can answer on demand. The last instance constructed or run is kept in a static
 * field, through which the static pub, pubException and pubErro methods route; they do nothing
 * until it exists. Registered listeners add their own entries to each ping.
 */
package renrenix.local;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.paho.mqttv5.client.IMqttMessageListener;
import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttAsyncClient;
import org.eclipse.paho.mqttv5.client.MqttCallback;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.MqttSubscription;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;
import org.json.JSONArray;

import softlenz.json.JSONWrapper;
import softlenz.util.Datetime;
import softlenz.util.RegexMatch;
import softlenz.util.Str;
import softlenz.util.Tools;
import softlenz.util.Util;

public class LocalMQTT extends Servico implements MqttCallback, IMqttMessageListener {
	private static LocalMQTT singleton = null;

	/**
	 * Connection settings written into every properties set; the server can be overridden with the
	 * renrenix.mqtt.server system property.
	 */
	private static class BROKER {
		private static final int PORT = 1883;
		private static final String SERVER   = System.getProperty("renrenix.mqtt.server", "mqtt.broker.example");
		private static final String USERNAME = "username";
		private static final String PASSWORD = "PASSWORD_PLACEHOLDER";
	}
	
	/**
	 * Services that report through this class: getPing returns an entry for the ping's services
	 * array, with null skipping it, and getJ returns a base object that the static pub methods
	 * fill in.
	 */
	public interface Listener {
		public JSONWrapper getPing();
		public JSONWrapper getJ();
	}
	
	
	/**
	 * Copy-on-write, so addListener from other threads can run while ping iterates.
	 */
	List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    public static void main(String[] args) throws Exception { 
    	Properties p = new Properties();
    	p.put("topic", "T3ST3/e433");
    	LocalMQTT m = new LocalMQTT();
    	m.setNome("MAINMQTT").setProperties(p).runAsDaemon();
    }
    
    Properties prop = new Properties();
    
    /**
     * Replaces the parameter handling of Command: the given Properties object is kept whole, with
     * broker, port and credentials written into it, so the caller's object is changed too.
     */
    public Command setProperties(Properties p) {
    	p.put("broker", BROKER.SERVER);
    	p.put("port", BROKER.PORT);
    	p.put("username", BROKER.USERNAME);
    	p.put("password", BROKER.PASSWORD);
    	prop = p;
		return this;
	}
	/**
	 * Returns an empty string rather than null for a missing key, which setMqttBroker relies on
	 * for its topic and username checks.
	 */
	public String getParametro(String key) {
		Object o = prop.get(key);
		if (o==null) return "";
		return o.toString();
	}
    
	/**
	 * Creation time of this instance, reported in each ping.
	 */
	private Date hrInstancia = new Date();
    private MqttAsyncClient mqttClient = null;
    private String topic = "";
	public static String hostname = null;
	
	public LocalMQTT() {
    	singleton = this;
	}

	private LocalMQTT setMqttBroker(String broker, int port, String topic, String username, String password) {
		// With no topic configured, a fixed default topic is used.
		if (topic.isEmpty()) topic = "SEGREDO/e999";
		this.topic  = topic;
		setHostname();
        System.out.println("Iniciando MQTT:"+broker+":"+port+"/"+topic);
        // A topic containing e followed by digits sets WebServer.emp: for T3ST3/e433 the group
        // captures 433 and the result of getIntToken is stored there.
        RegexMatch r = new RegexMatch(topic,".*e(\\d+).*");
        if (r.matched()) {
			WebServer.emp = r.getIntToken();
        }
		try {
	        // The client id comes from setHostname and must be unique on the broker; in-flight
	        // state is kept in memory only.
	        mqttClient = new MqttAsyncClient("tcp://"+broker+":"+port, hostname, new MemoryPersistence());
	        mqttClient.setCallback(this);
	        MqttConnectionOptions connOpts = new MqttConnectionOptions();
	        connOpts.setAutomaticReconnect(true);
	        // Reconnects automatically, waiting between 1 and 20 seconds; clean start drops the
	        // old session on each connect.
	        connOpts.setAutomaticReconnectDelay(1, 20);
	        connOpts.setCleanStart(true);
	        // Caps packets at 100 KiB, that is 102400 bytes.
	        connOpts.setMaximumPacketSize(100L*1024L);
	        connOpts.setUseSubscriptionIdentifiers(true);
	        if (!username.isEmpty()) {
		        connOpts.setUserName(username);
		        connOpts.setPassword(password.getBytes());
	        }
	        // Connecting runs on its own thread so run can go on to its ping loop; it makes up to
	        // 10 attempts, 10 seconds apart, and stops trying after the tenth failure.
	        new Thread(new Runnable() {
			    @Override
			    public void run() {
			    	IMqttToken token;
			    	for (int i=0; i<10; i++) {
				        System.out.print("   Conectando a "+mqttClient.getServerURI()+" hostname:"+hostname+" topic:"+LocalMQTT.this.topic+" ...   ");
						try {
					        token = mqttClient.connect(connOpts);
							token.waitForCompletion();
							break;
						} catch (MqttException e) {
							e.printStackTrace();
							Tools.sleepSeconds(10);
						}
			    	}
			    }
	        }).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
	/**
	 * 
	 * O objetivo desse método e fazer com que o identificador MQTT e o nome do computador local sejam "consistentes".
	 * 
	 * Um parâmetro clientId é requirido para o MQTT e deve ser unico no BROKER.  
     */
	public String setHostname() {
		// Computed once and cached in the static field, so every instance in the JVM shares one
		// client id.
		if (LocalMQTT.hostname != null) return LocalMQTT.hostname;
		LocalMQTT.hostname = "";
		try
		{
		    InetAddress ip = InetAddress.getLocalHost();
		    LocalMQTT.hostname = ip.getHostName();
		    LocalMQTT.hostname = Str.onlyLettersAndNumbers(LocalMQTT.hostname);
		    // Appending the digits of the current time keeps ids from different start times apart.
		    LocalMQTT.hostname+="_"+Str.onlyDigits(Datetime.nowHH_MM_SS());
		}
		catch (Exception e)
		{
			// If the host lookup fails, a random number plus the exception message forms the id
			// instead.
			LocalMQTT.hostname = Util.round0(Math.random()*10000) + e.getMessage();
			System.out.println("Não foi possível determinar o nome do computador... utilizando "+LocalMQTT.hostname);
		}

		// The ag_ prefix is added whether or not the lookup succeeded.
		LocalMQTT.hostname="ag_"+LocalMQTT.hostname;
		return LocalMQTT.hostname;
	}

		
	@Override
	public void run() {
        singleton = this;
        Datetime.setThreadTimezone(TimeZone.getDefault());
        setMqttBroker(getParametro("broker"),Str.strToInt(getParametro("port")),getParametro("topic"),getParametro("username"),getParametro("password"));
        // Never returns: after the connection is started, a ping is published every 300 seconds.
        while (true) {
	        Tools.sleepSeconds(300);
	        ping();
        }
	}

	
	
	
	@Override
	public String go(HttpServletRequest request) throws Exception {
		// Only valid after run has built the client; before that mqttClient is null.
		return mqttClient.getCurrentServerURI();
	}

	@Override
	public void disconnected(MqttDisconnectResponse disconnectResponse) {
	    System.out.println("\n   MQTT desconectado: "+ disconnectResponse.getReasonString());
	}
	@Override
	public void mqttErrorOccurred(MqttException exception) {
		System.out.println("\n   MQTT error: " + exception.getMessage());
	}
	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		// The subscription covers topic/getPing/#, so any message in that subtree triggers a ping;
		// the payload is ignored.
		if (topic.contains("/getPing")) {
			ping();
		}
	}
	
	/**
	 * Builds a status report with the client id, the current time in milliseconds and as text,
	 * this instance's creation time and name, and one entry from each listener, then publishes it.
	 */
	private void ping() {
		Date d = new Date();
		File f = new File("x.txt");
		String dir = f.getPath();
		JSONWrapper j = new JSONWrapper()
		.put("PING", "-")
		.put("hostname", hostname)
		.put("dir", dir)
		.put("now",d.getTime()+"")
		.put("time",Datetime.toStr_YYYY_MM_DD_HH_MM_SS(d))
		.put("instancia", new JSONWrapper()
				.put("hrInstancia",hrInstancia.getTime()+"")
				.put("time", Datetime.toStr_YYYY_MM_DD_HH_MM_SS(hrInstancia))
				.put("properties", getPropertieName())
				)
		;
		JSONArray jj = new JSONArray();
		for (Listener l : listeners) {
			if (l==null) continue;
			JSONWrapper jL = l.getPing();
			if (jL==null) continue;
			jj.put(jL.jsonObject);
		}
		j.put("services", jj);
		// Sent as indented JSON to the base topic plus /AgenteLocal.
		pubToMq("AgenteLocal", j.toString(2));
	}
	@Override
	public void deliveryComplete(IMqttToken token) {
		// Deliveries to a single topic containing PING print nothing; any other delivery prints an
		// M as a progress mark.
		if (token.getTopics().length==1 && token.getTopics()[0].contains("PING")) return;
		System.out.print("M");
	}
	@Override
	public void connectComplete(boolean reconnect, String serverURI) {
	    System.out.println("\n   MQTT Conectado: "+serverURI);
	    try {
		    // Subscribing again on every connect is needed because clean start discards the
		    // previous session's subscriptions.
		    String t = this.topic+"/getPing/#";
			MqttSubscription sub = new MqttSubscription(t, 0);
			MqttProperties props = new MqttProperties();
		    props.setSubscriptionIdentifiers(Arrays.asList(0));
		    // Passing this as the listener routes getPing messages to messageArrived; the wait is
		    // capped at 10 seconds.
		    IMqttToken token = mqttClient.subscribe(sub, null, null, this, props);
			token.waitForCompletion(10000);
		    System.out.println("\n   MQTT Sub ping: "+t);
		} catch (MqttException e) {
			e.printStackTrace();
		}
	    // After subscribing, announces itself once 5 seconds later, off the callback thread.
	    Tools.runOnce(new Runnable() { public void run() { ping(); } }, 5000);}
	@Override
	public void authPacketArrived(int reasonCode, MqttProperties properties) {}	
	
	/**
	 * Static entry points do nothing while no instance exists, so messages sent before startup are
	 * dropped.
	 */
	private static void pub(String subTopic, String payload){
		if (singleton!=null) singleton.pubToMq(subTopic, payload);
	}

	@Deprecated
	public static void pubX(String subTopic, String payload){
		if (singleton!=null) singleton.pubToMq(subTopic, payload);
	}

	/**
	 * A listener added before any instance exists is silently ignored, so services must register
	 * after LocalMQTT is constructed.
	 */
	public static void addListener(Listener l) {
		if (singleton!=null) {
			singleton.listeners.add(l);
			System.out.println("Adicionado serviço ao MQTT: "+l.getClass().getSimpleName());
		}
	}	
	/**
	 * Returns at once without a client or topic; otherwise a new thread waits for the connection
	 * through ten 100 ms pauses, about one second, and gives up on the eleventh failed check.
	 */
	private void pubToMq(String subTopic, String payload){
		if (mqttClient==null) return;
		if (topic.isEmpty()) return;
        new Thread(new Runnable() {
            public void run() {

        		int c = 0;
        		while (!mqttClient.isConnected()) {
        			System.out.print("m");
        			if (++c>10) {
        				System.out.println("MQTT desconectado");
        				return;
        			}
        			Tools.sleep(100);
        		}
        		
        		MqttMessage message = new MqttMessage(payload.getBytes(StandardCharsets.UTF_8));
        		// QoS 0: delivered at most once, with no retry.
        		message.setQos(0);
				try {
					String t = topic;
					// A subtopic starting with / is used as the full topic without the slash;
					// otherwise it is appended to the base, so base A/e1 and AgenteLocal give
					// A/e1/AgenteLocal.
					if (subTopic.startsWith("/")) t = subTopic.substring(1);
					else t+=(t.endsWith("/") ? "" : "/")+subTopic; 
					mqttClient.publish(t, message);
	                // Logs each topic the first time it is published; topics is a space-separated
	                // list checked with surrounding spaces so one topic can't match inside
	                // another, and the class lock guards it across publisher threads.
	                synchronized (LocalMQTT.class) {
		                if (!(topics+" ").contains(" "+t+" ")) {
		                	System.out.println("\nmqtt-pub:"+t);
		                	topics+=" "+t;
		                }
	                }
				} catch (MqttException e) {
					e.printStackTrace();
				}
            }
        }).start();
	}
	
	static public String topics = "";
	
	/**
	 * Stamps the report with the client id, the time as text and in milliseconds, then sends it to
	 * the AgenteLocal subtopic.
	 */
	private static void pub(JSONWrapper j) {
		if (singleton==null) return;
		Date d = new Date();
		j.put("hostname", hostname);
		j.put("time",Datetime.toStr_YYYY_MM_DD_HH_MM_SS(d));
		j.put("timestamp",d.getTime());
		pub("AgenteLocal",j.toString());
	}

	public static void pub(Object c, String msg) {
		// Starts from the object returned by getJ when c is a Listener that returns one, otherwise
		// from a new object, then adds the simple class name of c and its class file's date.
		JSONWrapper j = c!=null && c instanceof Listener ? ((Listener)c).getJ() : null;
		if (j==null) j = new JSONWrapper();
		j.put("msg", msg);
		if (c!=null) j
		.put("class", c.getClass().getSimpleName())
		.put("compilacao", Datetime.toStr_YYYY_MM_DD_HH_MM_SS(getClassBuildDate(c)));

		pub(j);
	}

	public static void pub(Object c, JSONWrapper j2) {
		JSONWrapper j = c!=null && c instanceof Listener ? ((Listener)c).getJ() : null;
		if (j==null) j = new JSONWrapper();
		if (c!=null) j
		.put("class", c.getClass().getSimpleName())
		.put("compilacao", Datetime.toStr_YYYY_MM_DD_HH_MM_SS(getClassBuildDate(c)));
		
		// The entries of j2 are merged in after the class fields.
		j.putAll(j2);

		pub(j);
	}

	public static void pubException(Object c, Throwable t) {
		JSONWrapper j = c!=null && c instanceof Listener ? ((Listener)c).getJ() : null;
		if (j==null) j = new JSONWrapper();
		j.put("erro", t.getMessage());
		j.put("exc", t.getClass().getSimpleName());
    	if (c!=null) j
    	.put("class", c.getClass().getSimpleName())
    	.put("compilacao", Datetime.toStr_YYYY_MM_DD_HH_MM_SS(getClassBuildDate(c)));
    	pub(j);
	}
	public static void pubException(Object c, String msg, Throwable t) {
		JSONWrapper j = c!=null && c instanceof Listener ? ((Listener)c).getJ() : null;
		if (j==null) j = new JSONWrapper();
    	if (c!=null) j
    	.put("class", c.getClass().getSimpleName())
    	.put("compilacao", Datetime.toStr_YYYY_MM_DD_HH_MM_SS(getClassBuildDate(c)));
    	j.put("msg", msg);
		j.put("erro", t.getMessage());
		j.put("exc", t.getClass().getSimpleName());
    	pub(j);
	}
	public static void pubErro(Object c, String erro) {
		JSONWrapper j = c!=null && c instanceof Listener ? ((Listener)c).getJ() : null;
		if (j==null) j = new JSONWrapper();
		j.put("erro", erro);
    	if (c!=null) j
    	.put("class", c.getClass().getSimpleName())
    	.put("compilacao", Datetime.toStr_YYYY_MM_DD_HH_MM_SS(getClassBuildDate(c)));

    	pub(j);
	}
	
	/**
	 * Uses a class file's last-modified time as its build date: a loose .class file is read
	 * directly, while for a class inside a jar the jar file's own time is used; null when there is
	 * no resource or the location can't be resolved.
	 */
	private static Date getClassBuildDate(Object o){
		if (o==null) return null;
	    URL resource = null;
		try {
			// The resource is looked up by simple name relative to the class's own package.
			resource = o.getClass().getResource(o.getClass().getSimpleName() + ".class");
		} catch (Exception e) {
			return null;
		}
	    if (resource == null) {
	        return null;
	    }

	    if (resource.getProtocol().equalsIgnoreCase("file")) {
	        try {
	            File f = new File(resource.toURI());
	            // A missing file has lastModified 0, so the date becomes the epoch rather than
	            // null.
	            return new Date(f.lastModified());
	        } catch (Exception e) {
	            // ok	       
	        }
	    } else if (resource.getProtocol().equalsIgnoreCase("jar")) {
	        try {
	            // path of the jar file itself, without "file:" and the "!/..." entry suffix
	            String path = resource.getPath();
	            // For jar:file:/app/x.jar!/a/B.class, getPath gives file:/app/x.jar!/a/B.class and
	            // this cut leaves /app/x.jar.
	            path = path.substring(5, path.indexOf("!"));
	            File f = new File(path);
	            return new Date(f.lastModified());
	        } catch (Exception e) {
	            // ok
	        }
	    }
	    return null;
	}
	
	
}
