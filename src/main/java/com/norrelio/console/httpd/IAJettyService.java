/*
 * Runs an embedded Jetty HTTP server inside an Android service. onStart takes a wake lock and
 * launches JettyStarterThread, whose startJetty builds the Server and adds connectors, handlers,
 * deployers and a login realm in that order. It then starts the server and publishes readiness
 * through static fields, a ConditionVariable and a sticky broadcast. onDestroy releases the wake
 * lock, stops the server on JettyStopperThread and calls startService so the service comes back.
 * Both threads report progress to _handler, and static state reaches callers through isRunning,
 * block and getStreamToRawResource.
 */
package com.norrelio.console.httpd;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jetty.http.HttpGenerator;
import org.eclipse.jetty.http.ssl.SslContextFactory;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.bio.SocketConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSocketConnector;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.security.Credential;

/**
 *
 * Service of this application that is responsible for
 * initializing the jetty http daemon.
 *
 */
public class IAJettyService
    extends Service {
    /**
     * 0 = Started.
     * 1 = Not started.
     * 2 = Stopped.
     * 3 = Not stopped.
     * 4 = Starting.
     * 5 = Stopping.
     */
    public static final int __START_PROGRESS_DIALOG = 0;
    /**
     * Progress codes that the starter and stopper threads send under the "state" bundle key and
     * that _handler.handleMessage reads.
     */
    public static final int __STARTED = 0;
    public static final int __NOT_STARTED = 1;
    public static final int __STOPPED = 2;
    public static final int __NOT_STOPPED = 3;
    public static final int __STARTING = 4;
    public static final int __STOPPING = 5;

    // finals
    private static final String TAG = "Jetty";
    private static final String ANDROID_CONTEXT_ATTRIBUTE = "com.norrelio.console.httpd.context";
    private static final String CONTENT_RESOLVER_ATTRIBUTE = "com.norrelio.console.httpd.contentResolver";
    public static final String __etc = "etc";
    public static final String __context = "contexts";
    public static final String __webapp = "webapps";
    public static final String __tmp = "tmp";
    public static final String __work = "work";
    /**
     * Configuration classes applied, in this order, to each web app deployed from the webapps
     * directory.
     */
    public static final String[] __configurationClasses = new String[] {
        "com.norrelio.console.httpd.AndroidWebInfConfiguration",
        "org.eclipse.jetty.webapp.WebXmlConfiguration",
        "org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
        "org.eclipse.jetty.webapp.TagLibConfiguration"
    };
    // static
    private static File __jetty_home;
    /**
     * Set in onCreate and cleared in stopJetty; getStreamToRawResource returns null while it is
     * null.
     */
    private static Resources __resources;
    private static boolean __isRunning = false;
    private static Intent __startedIntent = 
        new Intent("com.norrelio.console.SEVICE_STARTED");

    /**
     * Starts closed. startJetty opens it once the server runs and stopJetty closes it again, so
     * block then waits for the next start.
     */
    static private ConditionVariable __readyCond = new ConditionVariable(false);
    /**
     * Created while the service object is constructed, so it is bound to that thread's looper, and
     * messages from the worker threads are handled there; every case only logs.
     */
    private Handler _handler = new Handler(){
    	public void handleMessage(Message msg){
    		int status = msg.getData().getInt("state");
    		switch(status){
    		case __STARTED: 
    	    	android.util.Log.d("IAJetty","Starrted");
    		break;
    		case __NOT_STARTED: 
    			android.util.Log.d("IAJetty","Not Started");
    			break;
    		case __STOPPED: 
    			android.util.Log.d("IAJetty","Stopped");
    			break;
    		case __NOT_STOPPED: 
    			android.util.Log.d("IAJetty","Not Started");
    			break;
    		case __STARTING:
    			android.util.Log.d("IAJetty","Starting");
    			break;
    		case __STOPPING:
    			android.util.Log.d("IAJetty","Stopping");
    			break;
    		default:
    			break;
    		}
    	}
    };

    // members
    private PackageInfo pi;
    private Server server;
    private ContextHandlerCollection contexts;
    private PowerManager.WakeLock wakeLock;
    private final IBinder binder = new LocalBinder();
    private NotificationManager mNM;
    private String _keystoreFile;
    private String _truststoreFile;
    private String _keystorePassword;
    private String _keymgrPassword;
    private String _truststorePassword;
    private String _consolePassword;
    private boolean _useSSL;
    private boolean _useNIO;
    private int _port;
    private int _sslPort;
    /**
     * Guards onStart so that repeated startService calls, each of which delivers onStart, build
     * only one server per service instance; onDestroy resets it.
     */
    private boolean started;


    static {
        // The static initializer runs once when the class loads, before any Server exists. Jetty's
        // XML parsing therefore skips validation and all Jetty logging goes through AndroidLog
        // from the start.
        System.setProperty("org.eclipse.jetty.xml.XmlParser.Validating", "false");
        System.setProperty("org.eclipse.jetty.util.log.class", "com.norrelio.console.httpd.AndroidLog");
        Log.setLog(new AndroidLog());
    }

    /**
     * Returns null before onCreate has set the resources and after stopJetty has cleared them.
     */
    public static InputStream getStreamToRawResource(int id) {
        InputStream ret = null;
        if( __resources != null ) {
            ret = (InputStream)__resources.openRawResource(id);
        }
        return ret;
    }


    /**
     * Used to determine if the service is ready to process requests.
     * @return true if this service is ready or false otherwise.
     */
    public static boolean isRunning() {
        return __isRunning;
    }

    /**
     * Wait for jetty to be ready to process requests.
     * @param timeout the time to wait for the service to be created.
     * @return true when ready and false on timeout.
     */
    public static boolean block(long timeout) {
        // ConditionVariable.block(timeout) returns true as soon as the condition is open and false
        // if the timeout in milliseconds passes first.
        return __readyCond.block(timeout);
    }

    /**
     * Indefinitely block until ready to process requests.
     */
    public static void block() {
        __readyCond.block();
    }

    /**
     * On Bind
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * On Create
     */
    @Override
    public void onCreate() {
    	android.util.Log.i(TAG, "onCreate");

    	// Jetty home is the jetty folder in the app's private data directory; configureDeployers
    	// and configureRealm look for webapps, contexts and etc beneath it.
    	__jetty_home = new File(getApplicationInfo().dataDir, "jetty");
    	__resources = getResources();
    	started = false;

    	try {
    		// The package info supplies the version name that startJetty puts into the server
    		// version string; if the lookup fails, pi stays null.
    		pi = getPackageManager().getPackageInfo(getPackageName(), 0);
    	} catch(Exception e) {
    		android.util.Log.e(TAG,"Unable to determine running jetty version");
    	}
    }

    /**
     * On Start
     * @param intent the start intent.
     * @param startId the start id
     */
    @Override
    public void onStart(Intent intent, int startId) {
    	android.util.Log.i(TAG, "onStart");
    	if (!started) {
    		started = true;
    		try {
    			// The listener settings are fixed here: NIO on port 8080 with SSL off, so _sslPort
    			// keeps its default of 0 and configureConnectors adds only the plain NIO
    			// connector.
    			_useSSL = false;
    			_useNIO = true;
    			_port = 8080;
    			android.util.Log.d(TAG,"pref port = "+_port);
    			android.util.Log.d(TAG,"pref use nio = "+_useNIO);
    			android.util.Log.d(TAG,"pref use ssl = "+_useSSL);
    			android.util.Log.d(TAG,"pref ssl port = "+_sslPort);

    			// SCREEN_DIM_WAKE_LOCK keeps the device awake with the screen at least dimmed; the
    			// lock is held until onDestroy releases it.
    			PowerManager pMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
    			wakeLock = pMgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "IAJetty");
    			wakeLock.acquire();

    			// run it on a thread, reporting state back through the handler
    			new JettyStarterThread(_handler).start();

    			super.onStart(intent, startId);
    		} 
    		catch(Exception e) {
    			// started was already set to true before the failure, so later onStart calls do
    			// not retry the start.
    			android.util.Log.e(TAG, "Error starting jetty", e);
    		}
    	}
    }

    /**
     * On Destroy
     */
    @Override
    public void onDestroy() {
        android.util.Log.i(TAG, "onDestroy");
        started = false;

        try {
        	if (wakeLock != null) {
        		wakeLock.release();
        		wakeLock = null;
        	}
        	// Stopping runs on a worker thread, so onDestroy returns before server.stop finishes.
        	if( server != null ) {
        		// using thread
        		new JettyStopperThread(_handler).start();
        	} else {
        		android.util.Log.i(TAG, "Jetty not running");
        	}  
        	
        }
        catch(Exception e) {
        	android.util.Log.e(TAG, "Error stopping jetty", e);
        }
        // relaunch the service
        android.util.Log.i(TAG, "Re-launching service");
        // Starting the service again from onDestroy makes the system create a new instance, which
        // runs onCreate and onStart and builds a fresh server, possibly while the stopper thread
        // is still running.
        startService( new Intent(this, IAJettyService.class));
    }
    
   

    /**
     * On Low Memory
     */
    @Override
    public void onLowMemory() {
        android.util.Log.i(TAG, "Low on memory");
        super.onLowMemory();
    }

    /**
     * Get server instance
     */
    public Server getServer() {
        return server;
    }

    /**
     * Factory hooks a subclass can override to supply its own Server or context collection.
     */
    protected Server newServer() {
        return new Server();
    }

    protected ContextHandlerCollection newContexts() {
        return new ContextHandlerCollection();
    }

    /**
     * Needs server from newServer. With _useNIO a SelectChannelConnector without direct buffers
     * listens on _port, otherwise a blocking SocketConnector does. With _useSSL a matching SSL
     * connector is added on _sslPort, using BKS key and trust stores with the configured files and
     * passwords.
     */
    protected void configureConnectors() {
        if( server != null ) {
            // create the main non-encrypted connector
            if( _useNIO ) {
                SelectChannelConnector nioConnector = new SelectChannelConnector();
                nioConnector.setUseDirectBuffers(false);
                nioConnector.setPort(_port);
                server.addConnector(nioConnector);
                android.util.Log.i(TAG,"Configured " + 
                                   SelectChannelConnector.class.getName() + 
                                   " on port " + _port);
            }
            else {
                SocketConnector bioConnector = new SocketConnector();
                bioConnector.setPort(_port);
                server.addConnector(bioConnector);
                android.util.Log.i(TAG,"Configured " + 
                                   SocketConnector.class.getName() + 
                                   " on port " + _port);
            }
            if( _useSSL ) {
                SslContextFactory sslContextFactory = new SslContextFactory();
                sslContextFactory.setKeyStore(_keystoreFile);
                sslContextFactory.setTrustStore(_truststoreFile);
                sslContextFactory.setKeyStorePassword(_keystorePassword);
                sslContextFactory.setKeyManagerPassword(_keymgrPassword);
                sslContextFactory.setKeyStoreType("bks");
                sslContextFactory.setTrustStorePassword(_truststorePassword);
                sslContextFactory.setTrustStoreType("bks");
                if( _useNIO ) {
                    SslSelectChannelConnector sslConnector = new SslSelectChannelConnector(sslContextFactory);
                    sslConnector.setPort(_sslPort);
                    server.addConnector(sslConnector);
                    android.util.Log.i(TAG,"Configured " + 
                                   sslConnector.getClass().getName() + 
                                       " on port " + _sslPort);
                }
                else {
                    SslSocketConnector sslConnector = new SslSocketConnector(sslContextFactory);
                    sslConnector.setPort(_sslPort);
                    server.addConnector(sslConnector);
                    android.util.Log.i(TAG,"Configured " + 
                                   sslConnector.getClass().getName() + 
                                   " on port " + _sslPort);
                }
            }
        }
    }

    /**
     * contexts must be assigned here before configureDeployers hands it to both deployers. The
     * HandlerCollection passes each request to contexts and then to DefaultHandler.
     */
    protected void configureHandlers() {
        if( server != null ) {
            HandlerCollection handlers = new HandlerCollection();
            contexts = new ContextHandlerCollection();
            handlers.setHandlers(new org.eclipse.jetty.server.Handler[]{ contexts, new DefaultHandler() });
            server.setHandler(handlers);
        }
    }

    protected void configureDeployers()
        throws Exception {
    	AndroidWebAppDeployer staticDeployer = new AndroidWebAppDeployer();
    	AndroidContextDeployer contextDeployer = new AndroidContextDeployer();
    	File jettyDir = __jetty_home;

    	// Without the jetty directory no deployer is added, and only the handlers from
    	// configureHandlers serve requests.
    	if( jettyDir.exists() ) {
    		// see if webapps dir exists
    		File webAppDir = new File(jettyDir,__webapp);
    		if( webAppDir.exists() ) {
    			staticDeployer.setWebAppDir((jettyDir + "/"+__webapp));
    			staticDeployer.setDefaultsDescriptor((jettyDir + "/etc/webdefault.xml"));
    			staticDeployer.setContexts(contexts);
    			// These attributes let deployed apps reach the Android ContentResolver and this
    			// service as a Context.
    			staticDeployer.setAttribute(CONTENT_RESOLVER_ATTRIBUTE, getContentResolver());
    			staticDeployer.setAttribute(ANDROID_CONTEXT_ATTRIBUTE, this);
    			staticDeployer.setConfigurationClasses(__configurationClasses);
    			// A web app already deployed is not deployed a second time.
    			staticDeployer.setAllowDuplicates(false);
    		}

    		// see if context dir exists
    		File contextDir = new File(jettyDir,__context);
    		if( contextDir.exists() ) {
    			// The contexts directory is rescanned every 10 seconds, so descriptors added or
    			// changed while the server runs are picked up.
    			contextDeployer.setScanInterval(10);
    			contextDeployer.setConfigurationDir((jettyDir + "/" + __context));
    			// set extra attributes
    			contextDeployer.setAttribute(CONTENT_RESOLVER_ATTRIBUTE, getContentResolver());
    			contextDeployer.setAttribute(ANDROID_CONTEXT_ATTRIBUTE, this);
    			contextDeployer.setContexts(contexts);
    		}

    		// push deployers to server
    		if( server != null ) {
    			android.util.Log.i(TAG,"Adding context deployer: ");
    			server.addBean(contextDeployer);
    			android.util.Log.i(TAG,"Adding webapp deployer: ");
    			server.addBean(staticDeployer);
    		}
    	} 
    	else {
    		android.util.Log.w(TAG, "Not loading any webapps - none on SD card.");

    	}
    }

    public void configureRealm()
    	throws IOException {
    	File realmProps = new File(__jetty_home + "/" + __etc + "/realm.properties");
    	// The realm is added only when etc/realm.properties exists under jetty home.
    	if (realmProps.exists()) {
    		HashLoginService realm = new HashLoginService("Console", 
    				__jetty_home + "/" + __etc + "/realm.properties");
    		// A refresh interval of 0 loads the file once without rescanning it.
    		realm.setRefreshInterval(0);

    		// When _consolePassword is non-null, an admin user with role admin and that password
    		// is added on top of the users in the file.
    		if (_consolePassword != null) {
    			realm.putUser("admin", Credential.getCredential(_consolePassword), new String[] { "admin" });
    		}
    		// Unlike the other configure methods, this one uses server without a null check, so
    		// newServer must have run first.
    		server.addBean(realm);
    	}
    }

    /**
     * Start Jetty HTTPD
     */
    protected void startJetty()
        throws Exception {
        // set properties
        System.setProperty("jetty.home", __jetty_home.getAbsolutePath());
        System.setProperty("java.net.preferIPv6Addresses", "false");

        // configure jetty
        server = newServer();
        configureConnectors();
        configureHandlers();
        // Order matters: connectors and handlers need server, and deployers need the contexts
        // created in configureHandlers.
        configureDeployers();
        configureRealm();

        // start the server
        server.start();
        android.util.Log.d(TAG,"broadcast compeleted");

        // set the ready flag
        __isRunning = true;
        // Readiness is published only after server.start returns, so isRunning and block never
        // report a server that is still starting.
        __readyCond.open();
        // A sticky broadcast also reaches receivers that register after it was sent.
        sendStickyBroadcast(__startedIntent);

        // set server version
        HttpGenerator.setServerVersion("i-jetty " + pi.versionName);
    }

    /**
     * Stop Jetty HTTPD
     */
    protected void stopJetty()
        throws Exception {
        try {
        	android.util.Log.i(TAG, "Jetty stopping");
        	// If stop throws, the remaining fields keep their running values and the exception
        	// reaches JettyStopperThread, which reports __NOT_STOPPED.
        	server.stop();
        	android.util.Log.i(TAG, "Jetty server stopped");
        	server = null;
        	// Clearing the resources makes getStreamToRawResource return null until the next
        	// onCreate.
        	__resources = null;
        	__isRunning = false;
        	__readyCond.close();

        	// Removing the sticky intent means later registrations no longer see a started server.
        	removeStickyBroadcast(__startedIntent);
        } finally {
        	android.util.Log.i(TAG, "Finally stopped");
        }
    }
    
    /**
     * Runs startJetty off the main thread, sending __STARTING before it and __STARTED or
     * __NOT_STARTED after.
     */
    public class JettyStarterThread extends Thread {
    	Handler _handler;
    	public JettyStarterThread(Handler handler) {
    		_handler = handler;
    	}
        @Override
    	public void run() {
    		try {            
    			sendMessage(__STARTING);
    			startJetty();
    			sendMessage(__STARTED);
    			android.util.Log.i(TAG, "Jetty started");
    		}
    		catch(Exception e) {
    			sendMessage(__NOT_STARTED);
    			android.util.Log.e(TAG, "Error starting jetty", e);
    		}
    		
        }
    
    	/**
    	 * Packs the status into a Bundle under "state", the key handleMessage reads.
    	 */
    	public void sendMessage(int status){
    		Message msg = _handler.obtainMessage();
   			 Bundle b = new Bundle();
   			 b.putInt("state", status);
   			 msg.setData(b);
   			 _handler.sendMessage(msg);
    	}
    }
    
    /**
     * Counterpart of the starter for stopJetty, reporting __STOPPING and then __STOPPED or
     * __NOT_STOPPED.
     */
    public class JettyStopperThread extends Thread {
    	Handler _handler;
    	public JettyStopperThread(Handler handler) {
    		_handler = handler;
    	}
        @Override
    	public void run() {
    		try {     
    			sendMessage(__STOPPING);
    			stopJetty();
    			android.util.Log.i(TAG, "Jetty stopped");
    			sendMessage(__STOPPED);
    		}
    		catch(Exception e) {
    			sendMessage(__NOT_STOPPED);
    			android.util.Log.e(TAG, "Error stopping jetty", e);
    		}
    		
        }
    
    	public void sendMessage(int status){
    		Message msg = _handler.obtainMessage();
   			 Bundle b = new Bundle();
   			 b.putInt("state", status);
   			 msg.setData(b);
   			 _handler.sendMessage(msg);
    	}
    }

    /**
     * Returned by onBind; getService gives binders in the same process direct access to this
     * instance, for example to call getServer.
     */
    public class LocalBinder
        extends Binder {
        IAJettyService getService() {
            return IAJettyService.this;
        }
    }
}
