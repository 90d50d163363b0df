import java.io.IOException;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

/**
 * Connection manager for two devices over L2CAP. mode: 0 idle, 1 server search, 2 client search, 3
 * connected, 4 failed. The worker thread runs the connect state machine, then the game thread
 * calls handshake, syncFrame and syncValues.
 */
final class BluetoothSync implements Runnable, DiscoveryListener
{
	/* CONSTRUCT */
	int count;

	/* GLOBAL VARIABLES */
	volatile private static L2CAPConnectionNotifier serverNotifier;
	/**
	 * Static, so shared by every instance; after the first exchange serverConnection refers to the
	 * same link as clientConnection on both sides.
	 */
	volatile private static L2CAPConnection serverConnection;
	volatile private static L2CAPConnection clientConnection;
	private boolean stopped;
	private boolean probing;
	private Thread worker;

	private boolean sendReady; // "active" in sync mode

	/* connector info */
	/**/ private String connectionUrl;
	/**/ private RemoteDevice foundDevices[];
	/**/ private int deviceIndex;
	/**/ private int discoveryResult;
	/**/ private String uuidString;
	/**/ private ServiceRecord foundServices[];
	/**/ private int retries;
	/**/ private int mode;
	/* inquiry state */
	/**/ private boolean inquiring;
	/**/ private int discoverState;
	/* service search resources */
	/**/ private boolean searching;
	/**/ private int searchId;
	/* earliest time of the next exchange */
	/**/ private long nextSendTime;
	/* last working url */
	/**/ private String lastUrl;
	/* paquets buffer & sequence */
	/**/ private byte sequence;
	/**/ int slot;
	/**/ private int connectedSlot;
	/**/ byte packets[][];
	/* the received data from the others mobiles devices */
	/**/ int playerFlagsLow[];
	/**/ int playerFlagsHigh[];
	
	private int phase; // 0 = not probed, 1 = probing or failed, 2 = bluetooth usable

    /* METHODS */
	
	private boolean probe() {
		
		// Runs at most once: phase moves to 1 before the probe and to 2 only if opening the server
		// did not end in mode 4. A failed probe leaves phase 1, and isUsable stays false from then
		// on.
		if (this.phase == 0)
		{  	/* probe: open the server once to check bluetooth is usable */
			this.phase = 1;
			this.probing = true;
			this.start_mode(1);
			do 
			{	/* wait for the probe to finish or fail */
				try { Thread.sleep(1L); } catch (final Exception e) { }
			} while (this.probing && this.mode != 4);
			
			// reset sets mode to 0, so the probe result must be read first; mode 4 here means the
			// server could not be opened.
			int probeMode = this.mode;
			this.reset();
			
			if (probeMode != 4) this.phase = 2;
		}
		return this.isUsable();
	}

	/* constructor */
    BluetoothSync(final int count, final int serviceKey, final int id)
    {
    	try 
    	{ 
    		/* limits */
    		if (count > 2) return;
    		
    		this.count = count;
    		
    		/* transform uuid value to hex */
    		this.uuidString = Integer.toHexString("Moto Unlimited 2007".hashCode());
    		this.uuidString += Integer.toHexString("1.1.0".hashCode());
    		this.uuidString += Integer.toHexString(serviceKey);
    		this.uuidString += Integer.toHexString(id);
    		/* add zeros to left */
    		while (this.uuidString.length() < 32) this.uuidString = "0" + this.uuidString;
    		this.uuidString = this.uuidString.toUpperCase();
    		
    		/* setup packets */
    		this.packets = new byte[this.count][48];
    		/* setup values */
    		this.playerFlagsLow = new int[this.count];
    		this.playerFlagsHigh = new int[this.count];
    		this.discoveryResult = -1;
    		this.searchId = -1;
    		/* not probed yet */
    		this.phase = 0;
    		/* no connection found */
    		this.reset();
    		System.gc();
    	} 
    	catch (final Exception e) 
    	{ 
    		/* do nothing */ 
    	}
    }

    final void start_mode(final int mode)
    {
    	/* close connections and stop server if is active */
    	this.reset();
    	try 
    	{
    		/* enable discoverable mode */
    		LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
    		/* create worker thread */
    		this.worker = new Thread(this);
    		this.worker.setPriority(Thread.MAX_PRIORITY);
    		this.stopped = false;
    		this.sendReady = false;
    		// handshake counts this down: 15 calls only exchange, and the 16th exchange also sets
    		// sendReady.
    		this.retries = 15;
    		// Set before start because run picks the client or server path from mode once, at its
    		// start.
    		this.mode = mode;
    		/* start thread which will open the connection */
    		this.worker.start();
    		System.gc();
    	} 
    	catch (final Exception e) 
    	{
    		/* deactivate */
        	this.reset();
            // reset cleared mode to 0, so the failure is marked after it.
            this.mode = 4;
    	}
    }
    
    private static void closeConnections()
    {
        /* close connections */
    	try { serverNotifier.close(); } catch ( Exception e ) { }
    	serverNotifier = null;
        try { clientConnection.close(); } catch ( Exception e ) { }
    	clientConnection = null;
        try { serverConnection.close(); } catch ( Exception e ) { }
    	serverConnection = null;
    	/* force threads to notice */
    	try { Thread.sleep(1L); } catch (final Exception e) { }
    	System.gc();
    }
  
    private void cancelServiceSearch()
    {
    	synchronized(this)
    	{
	    	/* cancel old request */
	    	if ( this.searching )
	    	{
	    		// Holds the monitor while waiting up to 510 ms for serviceSearchCompleted, which
	    		// is not synchronized and so can clear searching meanwhile.
	    		try { LocalDevice.getLocalDevice().getDiscoveryAgent().cancelServiceSearch(this.searchId); } catch (Exception e) { }
		    	final long deadline = System.currentTimeMillis()+510;
		    	do
		    	{
		    		try { Thread.sleep(1); } catch ( Exception e ) { }
			    	if ( this.worker!=null ) try { this.worker.notify(); } catch ( Exception e ) { }
		    	} while ( System.currentTimeMillis()<deadline && this.searching );
	    	}
    	}
    }
    
    private void cancelInquiry()
    {
	    synchronized(this)
    	{ 
	    	/* cancel old request */
	    	if ( this.inquiring )
	    	{
	    		// inquiryCompleted is not synchronized, so it can clear inquiring during this wait
	    		// of up to 510 ms.
	    		try { LocalDevice.getLocalDevice().getDiscoveryAgent().cancelInquiry(this); } catch (Exception e) { }
		    	final long deadline = System.currentTimeMillis()+510;
		    	do
		    	{
		    		try { Thread.sleep(1); } catch ( Exception e ) { }
			    	if ( this.worker!=null ) try { this.worker.notify(); } catch ( Exception e ) { }
		    	} while ( System.currentTimeMillis()<deadline && this.inquiring );
	    	}
    	}
    }
    
    // stop worker thread
    private void stopWorker() {
    	// tell the worker loop to end
    	this.stopped = true;
    	// if object was ever allocated
    	if (this.worker!=null) { 
        	// force blocked to check values change
    		try { this.worker.notify(); } catch ( Exception e ) { }
    		// wait for the worker to end
    		if (Thread.currentThread()!=this.worker) {
    			// Skipped when the worker itself is the caller, since a thread joining itself
    			// would never return.
    			try { this.worker.join(); } catch ( Exception e ) { }
    			this.worker = null;
    			System.gc();
    		}
		}
    }
    
    /* called to disconnect and inactivate synchronization system */
    final void reset() {
    	try {
        	/* close connections */
        	BluetoothSync.closeConnections();
        	/* cancel in-course searches */
        	this.cancelServiceSearch();
        	this.cancelInquiry();
        	/* state */
            this.mode = 0;
            this.slot = 0;
        	this.connectedSlot = 0;
        	// stop worker
        	this.stopWorker();
        	System.gc();
		} catch (Exception e) { }
    }
    
    /**
     * States 10 to 15 are the client (inquiry, service search, connect) and 20 to 22 the server
     * (open notifier, accept). A state with nothing to do just sleeps 500 ms, which is how waits
     * for the discovery callbacks are done.
     */
    public final void run() /* connection worker thread */
    {
        int connect_status = 0;
        int device_scanning_index = 0;
        
        /* process only when is used */
        if ( this.mode == 1 ) connect_status = 20;
        if ( this.mode == 2 ) connect_status = 10;
        if ( connect_status == 0 ) this.stopped = true;
        
        while ( !this.stopped )
        {
            try
            {
                switch ( connect_status )
                {
                    /* CLIENT */
                    case 10 :
                    {
                    	/* reinit inquiry */
                    	this.discoverState = 3;
                    	this.foundDevices = null;
                    	this.foundDevices = new RemoteDevice[50];
                    	connect_status++;
                    } break;
                	
                    case 11 :
                    {
                    	/* every other pass, try the last url before a new inquiry */
                    	if ( this.discoverState == 3 )
                    	{
                    		// Passes alternate: one with discoverState 3 tries lastUrl (or,
                    		// without one, does nothing), the next starts an inquiry.
                    		this.discoverState = 0;
                    		/* attempt last url if exists */
                    		if ( this.lastUrl != null )
                    		{
                    			this.connectionUrl = this.lastUrl;
                    			// deviceIndex 1 and a preset SERVICE_SEARCH_COMPLETED make state
                    			// 14 run one round over the service records left from the last
                    			// search, then return to 11; if none are left, nothing is tried.
                    			this.deviceIndex = 1;
                    			connect_status = 14;
                    			this.discoveryResult = 1; // assume it was correct
                    			break;
                    		}
                    		this.deviceIndex = 0;
                    		break;
                    	}
                    	/* inquiry started */
                    	this.discoverState = 3;
                    	/* reset result values */
                    	this.discoveryResult = -1;
                    	this.deviceIndex = 0;
                    	// inquiring is set under the same monitor cancelInquiry holds, so a cancel
                    	// cannot find it false while the inquiry is starting.
                    	synchronized(this)
                    	{
                    		this.inquiring = true;
                    		LocalDevice.getLocalDevice().getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC,this);
                    	}
                    	connect_status++;
                    } break;
                    
                    case 12 :
                    {
                        switch ( this.discoveryResult )
                        {
                            case DiscoveryListener.INQUIRY_COMPLETED : // inquiry finished
                            { /* search services if any device found, else retry */
                            	// With no device found the cycle restarts at 11, which first tries
                            	// lastUrl again.
                            	if ( this.deviceIndex > 0 ) connect_status++; else connect_status = 11;
                            } break;
                            case DiscoveryListener.INQUIRY_ERROR : // inquiry failed
                            { /* retry */
                            	connect_status = 11;
                            } break;
                        }
            		} break;
                    
                    case 13 :
                    {
                        /* begin first service search */
                        device_scanning_index = 0;
                        // -2 tells state 14 to start a search on
                        // foundDevices[device_scanning_index]; -1 then means waiting for the
                        // callback.
                        this.discoveryResult = -2;
                        /* connect */
                        connect_status++;
                    } break;
                    
                    case 14 :
                    {
                        switch ( this.discoveryResult )
                        {
                            case -2 :
                            {
                            	/* initialize variables */
                            	this.discoveryResult = -1;
                            	this.connectionUrl = null;
                            	this.foundServices = null;
                            	// Attribute 0x0000 is the service record handle; the search
                            	// matches on the UUID built in the constructor.
                            	synchronized(this)
                            	{
                            		this.searching = true;
			                        /* search the service on the current device */
			                    	this.searchId = LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices(new int[] { 0x0000 }, 
			                                          			new UUID[] { new UUID(this.uuidString,false) }, this.foundDevices[device_scanning_index], this);
                            	}
                            } break;
                            
                            case DiscoveryListener.SERVICE_SEARCH_COMPLETED : // search finished
                            case DiscoveryListener.SERVICE_SEARCH_ERROR : // if error on search
                            case DiscoveryListener.SERVICE_SEARCH_NO_RECORDS : // no services in this device
                            case DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE : // device not reachable
                            {
								tryServices : { /* if found some service for UUID */
                                // A connection is tried only for a completed search with records;
                                // error, no-records and unreachable results go straight to the
                                // next device.
                                if ( this.foundServices != null )
                                if ( this.discoveryResult == DiscoveryListener.SERVICE_SEARCH_COMPLETED )
                                {
                                    /* try every found service */
                                    for(int i=0;i<this.foundServices.length;i++)
									{
										if ( connect_status == 15 ) break tryServices;
                            			// Only the part of a btl2cap URL before its first ';' is
                            			// kept, then parameters are appended with MTUs of 48. A
                            			// non-L2CAP record leaves connectionUrl as it was; if that
                            			// is null, the NullPointerException is caught and the next
                            			// record is tried.
                            			try
                                        {
											/* get connection url */
	                                        final String tempurl = this.foundServices[i].getConnectionURL(0,false);
	                                        /* keep it if it is a l2cap url */
	                                        if ( tempurl.substring(0,tempurl.indexOf(':')).compareTo("btl2cap") == 0 ) this.connectionUrl = tempurl;
	                                        /* complete connection information */
	                                        this.connectionUrl = this.connectionUrl.substring(0,this.connectionUrl.indexOf(';')) +
	                                	            ";authenticate=" + false +
	                                	            ";encrypt=" + false +
	                                	            ";master=" + false +
	                                	            ";ReceiveMTU=" + 48+
	                                	            ";TransmitMTU=" + 48;
	                            			/* open connection */
	                            			try { clientConnection = (L2CAPConnection)Connector.open(this.connectionUrl); } catch ( Exception e ) { }
		                                    /* if was opened */
		                                    if ( clientConnection != null && !this.stopped )
		                                    {
		                                    	/* remember the url */
		                                    	this.lastUrl = this.connectionUrl;
												/* first exchange with the server */
												final byte firstPackets[][] = new byte[this.count][1];
												// The client is slot 1: it receives the server's
												// first byte, then sends its own.
												exchange(1,clientConnection,firstPackets);
												System.gc();
												// All later exchanges go through serverConnection,
												// on both sides.
												serverConnection = clientConnection;
												connect_status = 15;

												break tryServices;
		                                    }
		                                    // Half a second between failed connection attempts.
		                                    if ( !this.stopped ) try { Thread.sleep(500); } catch (final Exception e) { }
			                            }
			                            catch (final SecurityException exc) { this.stopped = true; this.mode = 4; }
			                            catch (final Exception e) { /* do nothing */ }
	                        		}
	                            }
                                /* go to the next device if exists */
                                device_scanning_index++;
                                // After the last found device, go back to 11 for lastUrl or a new
                                // inquiry.
                                if ( device_scanning_index < this.deviceIndex ) this.discoveryResult = -2; else connect_status = 11;
                                }
                            } break;
                        }
                    } break;
                    
                    case 15 :
                    {
                        // The client always takes slot 1 and the server slot 0; exchange relies on
                        // the two sides holding different slots.
                        this.connectedSlot = 1;
                        this.mode = 3;
                        this.stopped = true;
                    } break;
                    /* SERVER */
                    case 20:
                    {
	                    connect_status++;
                    } break;
            	    case 21 :
            	    {
            	    	// Opens the notifier on the UUID the client searches for. A probe stops
            	    	// right after the open without accepting, and reset closes the notifier
            	    	// later. acceptAndOpen blocks until a client connects or the notifier is
            	    	// closed.
            	    	try
            	        {
			                /* initialize server */
            			    serverNotifier = (L2CAPConnectionNotifier)Connector.open("btl2cap://localhost:" + this.uuidString +
			                								";authenticate=" + false +
			                								";encrypt=" + false +
			                								";authorize=" + false +
			                								";ReceiveMTU=" + 48+
			                								";TransmitMTU=" + 48+
			                								";name=" + "btServ");
		                    /* if only probing, stop here */
			                if ( this.probing )
			                {
			                	this.stopped = true;
			                }
			                else
			                {
                                /* wait for a client */
                            	try { clientConnection = serverNotifier.acceptAndOpen(); } catch ( Exception e ) { }
			                }
			                /* if was opened */
			                if ( clientConnection != null && !this.stopped )
			                {
								/* first exchange with the client */
								final byte firstPackets[][] = new byte[this.count][1];
								// The server is slot 0 and sends first, matching the client's
								// receive-first exchange.
								exchange(0,clientConnection,firstPackets);
			                	System.gc();
								serverConnection = clientConnection;
								connect_status = 22;
			                	break;
			                }
			            }
			            catch (final SecurityException exc) { this.stopped = true; this.mode = 4; }
			            catch (final Exception e) { /* do nothing */ }
	            	    // Any failure other than SecurityException retries the whole server setup
	            	    // after 500 ms.
	            	    connect_status = 20;
            	    } break;
            	    /* SUCCESS */
            	    case 22 :
            	    {
                        this.connectedSlot = 0;
                        this.mode = 3;
                        this.stopped = true;
            	    } break;
                }
            } catch (final Exception e) { }
            /* while trying, sleep */
            if ( !this.stopped ) try { Thread.sleep(500); } catch (final Exception e) { }
        }
        // Clears probing, which is what probe() waits on.
        this.probing = false;
        this.foundDevices = null;
        this.worker = null;
        System.gc();
    }

    /* handshake after connecting, sets this.sendReady when done */
    final void handshake()
    {
    	/* sleep while connecting */
        if ( this.mode == 1 || this.mode == 2 ) try { Thread.sleep(1); } catch (final Exception e) { }
        /* if not ready yet */
		if ( !this.sendReady )
		{
        	/* if connected, exchange handshake packets */
			if ( this.mode == 3 )
			{
	            // Each call while connected does one exchange of all rows; an exchange failure
	            // marks mode 4.
	            try
	            {
                	exchange(this.connectedSlot,serverConnection,this.packets);
					/* wait 15 loops before send */
					if ( this.retries == 0 )
					{
	                	/* send ready unblock */
	                	this.sendReady = true;
	                	/* stop worker flag */
	                	stopWorker();
	                	// Both sides start the sequence at 0, so the byte-0 check in
	                	// exchangePacket compares equal counters.
	                	this.sequence = 0;
	                	this.slot = this.connectedSlot;
	                	/* share the frame value */
	                    this.syncFrame();
					}
					else
					{
						this.retries--;
					}
	            }
	            catch (final Exception e) { this.reset(); this.mode = 4; }
			}
		}
    }
    
    /**
     * Writes the local frame little-endian into bytes 0 to 3 of the own row and swaps rows. Both
     * sides then adopt row 0, the server's frame, and seed the random generator with it, so both
     * games draw the same numbers. Example: frame 258 is sent as 2, 1, 0, 0.
     */
    final void syncFrame() // called at handshake and at frames start
    {
    	if ( !this.isReady() ) return;
    	try
        {
			/* send the frame value */
            int value = MainCanvas.instance.frame;
            // These writes reach exchange only when MainCanvas.instance.bluetooth is this object,
            // since exchange sends this.packets.
            MainCanvas.instance.bluetooth.packets[this.slot][0] = (byte)(value & 255); value >>= 8;
            MainCanvas.instance.bluetooth.packets[this.slot][1] = (byte)(value & 255); value >>= 8;
            MainCanvas.instance.bluetooth.packets[this.slot][2] = (byte)(value & 255); value >>= 8;
            MainCanvas.instance.bluetooth.packets[this.slot][3] = (byte)(value & 255); value >>= 8;
            /* transfer stored value */
            this.exchange(this.slot,serverConnection,this.packets);
            /* take the value of player 0 */
            value = (MainCanvas.instance.bluetooth.packets[0][0]&255) | ((MainCanvas.instance.bluetooth.packets[0][1]&255)<< 8) | ((MainCanvas.instance.bluetooth.packets[0][2]&255)<<16) | ((MainCanvas.instance.bluetooth.packets[0][3]&255)<<24);
    		MainCanvas.instance.frame = value;
    		/* seed the game random generator with it */
    		MainCanvas.instance.random.setSeed(value);
        }
        catch (final Exception e) { this.reset(); this.mode = 4; }
   }
    
    private static void sendPacket(final L2CAPConnection connection, final byte tosend[]) throws IOException {
    	/* send */
    	connection.send(tosend);
    }
    
    /**
     * Polls ready() so a silent peer cannot block forever: after 15000 ms it throws IOException,
     * which callers turn into reset and mode 4.
     */
    private void receivePacket(final L2CAPConnection connection, final byte torecv[]) throws IOException {
		/* wait for data, at most 15 seconds */
		final long timeout = System.currentTimeMillis() + 15000;
		while ( !connection.ready() )
		{
			if ( !this.sendReady ) try { Thread.sleep(1); } catch (final Exception e) { }
			if ( System.currentTimeMillis() > timeout ) throw new IOException("Receive timeout.");
        }
		/* get */
		connection.receive(torecv);
    }
    
    /**
     * Lockstep swap of rows 0 and 1. Slot 0 sends row 0 then receives into row 1, and slot 1
     * receives into row 0 then sends row 1, so the two sides never both wait to receive.
     * Afterwards both devices hold the same two rows, and any row past 1 is never sent.
     */
    private void exchange(final int ownSlot, final L2CAPConnection connection, final byte sent[][]) throws IOException {
    	// Keeps exchanges at least 50 ms apart, measured from the end of the previous one; once
    	// sendReady is set this waits without sleeping.
    	while ( System.currentTimeMillis() < this.nextSendTime )
    	{
    		if ( !this.sendReady ) try { Thread.sleep(1); } catch (final Exception e) { }
    	}
		if ( ownSlot == 0 )
		{
			BluetoothSync.sendPacket(connection,sent[0]);
			this.receivePacket(connection,sent[1]);
		}
		else
		{
			this.receivePacket(connection,sent[0]);
			BluetoothSync.sendPacket(connection,sent[1]);
		}
    	this.nextSendTime = System.currentTimeMillis() + 50;
    }

    /* called at frames start and end */
    final void syncValues()
    {
    	// Without a link, only row 0 holds the local flags and the other players read as zero.
    	if ( !this.isReady() )
    	{
    		/* local values only */
    		this.playerFlagsLow[0] = MainCanvas.instance.sharedFlagsLow;
    		this.playerFlagsHigh[0] = MainCanvas.instance.sharedFlagsHigh;
    		for(int ii=1;ii<this.count;ii++) this.playerFlagsLow[ii] = this.playerFlagsHigh[ii] = 0;
    		/* done */
    		return;
    	}
    	/* high-level transfer */
		/* send value */
		int value = MainCanvas.instance.sharedFlagsLow;
		/**/ MainCanvas.instance.bluetooth.packets[this.slot][4] = (byte)(value & 255); value >>= 8;
		/**/ MainCanvas.instance.bluetooth.packets[this.slot][5] = (byte)(value & 255); value >>= 8;
		/**/ MainCanvas.instance.bluetooth.packets[this.slot][6] = (byte)(value & 255); value >>= 8;
		/**/ MainCanvas.instance.bluetooth.packets[this.slot][7] = (byte)(value & 255); value >>= 8;
		// Bytes 8 to 11 carry the high flags, little-endian like bytes 4 to 7.
		value = MainCanvas.instance.sharedFlagsHigh;
		/**/ MainCanvas.instance.bluetooth.packets[this.slot][8] = (byte)(value & 255); value >>= 8;
		/**/ MainCanvas.instance.bluetooth.packets[this.slot][9] = (byte)(value & 255); value >>= 8;
		/**/ MainCanvas.instance.bluetooth.packets[this.slot][10] = (byte)(value & 255); value >>= 8;
		/**/ MainCanvas.instance.bluetooth.packets[this.slot][11] = (byte)(value & 255); value >>= 8;
		/* send to other devices */
       	this.exchangePacket();
       	/* merge the values of all devices */
       	MainCanvas.instance.sharedFlagsLow = MainCanvas.instance.sharedFlagsHigh = 0;
       	// The result is the OR of every row, including the own. It is written back to the shared
       	// flags, so it is sent on the next call unless the game clears bits.
       	for(int ii=0;ii<this.count;ii++)
       	{
			/**/ value = (MainCanvas.instance.bluetooth.packets[ii][4]&255) | ((MainCanvas.instance.bluetooth.packets[ii][5]&255)<< 8) | ((MainCanvas.instance.bluetooth.packets[ii][6]&255)<<16) | ((MainCanvas.instance.bluetooth.packets[ii][7]&255)<<24);
			/**/ this.playerFlagsLow[ii] = value;
			/**/ MainCanvas.instance.sharedFlagsLow |= this.playerFlagsLow[ii];
			/**/ value = (MainCanvas.instance.bluetooth.packets[ii][8]&255) | ((MainCanvas.instance.bluetooth.packets[ii][9]&255)<< 8) | ((MainCanvas.instance.bluetooth.packets[ii][10]&255)<<16)| ((MainCanvas.instance.bluetooth.packets[ii][11]&255)<<24);
			/**/ this.playerFlagsHigh[ii] = value;
			/**/ MainCanvas.instance.sharedFlagsHigh |= this.playerFlagsHigh[ii];
       	}
    }
    
    private void exchangePacket()
    {
       	if ( !this.isReady() ) return;
       	// Byte 0 carries a counter that wraps from 127 to -128 alike on both sides. A row whose
       	// byte 0 differs after the swap means the devices fell out of step, so the link is reset
       	// and marked failed.
       	this.packets[this.slot][0] = this.sequence++;
        try { this.exchange(this.slot,serverConnection,this.packets); } catch (final Exception e) { this.reset(); this.mode = 4; }
       	for(int ii=0;ii<this.count;ii++) if ( this.packets[this.slot][0] != this.packets[ii][0] ) { this.reset(); this.mode = 4; }
    }
    
	/* true once connected and the handshake is done */
	final boolean isReady()
	{
		if ( this.sendReady && this.mode == 3 ) return true;
        return false;
	}

	/* true if bluetooth failed */
	final boolean isFailed()
	{
		if ( this.mode == 4 ) return true;
        return false;
	}
	
	final boolean isUsable() {
	    /* probe bluetooth once, true if it is usable */
		if ( this.phase == 0 ) this.probe();
		if ( this.phase == 2 ) return true;
		return false;
	}

	/* methods used internally for final bluetooth management */

    /* called by the inquiry thread when the device is discovered */
	public final synchronized void deviceDiscovered(final RemoteDevice remoteDevice,final DeviceClass deviceClass)
	{
		/* worker has been stopped */
		if ( this.stopped ) return;
        /* assert boundaries */
        if ( this.deviceIndex >= this.foundDevices.length ) this.deviceIndex = 0;
        /* store __all__ found devices */
        this.foundDevices[this.deviceIndex++] = remoteDevice;
    }
    
	/* called by the inquiry thread to report the discovery proccess completion */
	public final void inquiryCompleted(final int discType)
	{
		// The result is stored before the flag is cleared, so a waiter that sees inquiring false
		// also sees the result.
		this.discoveryResult = discType;
        this.inquiring = false;
	}
	
	/* called by the service search thread to notify a new discovered service(s) */
	public final synchronized void servicesDiscovered(final int transID, final ServiceRecord[] serviceRecord)
	{
		/* stopped */
		if ( this.stopped ) return;
		// Each call replaces the previous batch, so only the last batch of a search is tried.
		this.foundServices = serviceRecord;
	}
    
	 /* called by the service search thread to report the service search completion */
    public final void serviceSearchCompleted(final int transID, final int respCode)
    {
        // Not synchronized, so it can run while cancelServiceSearch holds the monitor.
        this.discoveryResult = respCode;
        this.searching = false;
    }
}
