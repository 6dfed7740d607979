/*
 * Manages one Bluetooth connection to a fingerprint reader, exposed through a single shared
 * instance that is created and reused by initialize. Each command follows the same steps: sendData
 * clears the receive buffer and writes a packet, the reader thread appends incoming bytes to
 * m_reader_Buffer, and TryReadingResponsePacket polls that buffer for the reply whose sequence
 * number matches the one just sent. A HeartBeat thread pings the device every few seconds and
 * reconnects using the cached name, password and the auto-reconnect settings in the property
 * block. Finger capture runs either on the caller's thread or on a CaptureAsync thread that
 * reports progress as Handler messages. sleep and wakeup tear down and rebuild the link while
 * keeping the instance.
 */
package com.quatanex.btsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class SmufsBTDevice
{
	/**
	 * Packed by getSDKVersion into one int, with the major number in the top byte and the minor
	 * number in the next byte.
	 */
	private final int VER_MAJOR=2;
	private final int VER_MINOR=1;
	private final int SVN_VERSION=20;
	/**
	 * Plain-text password kept after a successful connect or set, so that wakeup and automatic
	 * reconnection can open a new session without asking the caller again.
	 */
	private String _cachedPWD;
	private BluetoothDevice _btDevice;
	private BluetoothSocket _btSocket;
	private static BluetoothAdapter _btadapter;
	/**
	 * Session identifier returned by _OpenSession and sent with every later command; it is 0 until
	 * a session is open and after the device rejects one.
	 */
	private int _sessionID;
	/**
	 * Lowest accepted value of DeviceProperties.DeviceVersion1, checked in _StartIOStreams; the
	 * constructor sets it to 20.
	 */
	private byte _minFWVerReuired;
	/**
	 * Queue from the capture code to callBackThread. It holds at most 10 messages, so put blocks
	 * the capture when the Handler side falls behind.
	 */
	ArrayBlockingQueue<Message> callbackMessageArray= new ArrayBlockingQueue<Message>(10);
	private String TAG="smufs.BTSDK.SmufsBTSDevice";
	/**
	 * Singleton shared by all static entry points, the heartbeat and the wakeup thread; those
	 * threads also synchronize on it.
	 */
	private static SmufsBTDevice _instance=null;
    protected DataInputStream inStream;
    protected DataOutputStream outStream;
    protected readerThread readingThread = null;
    /**
     * Receive buffer of 100 KiB, filled only by readerThread and cleared by sendData before each
     * command.
     */
    protected DataBuffer m_reader_Buffer = new DataBuffer(100*1024);
    /**
     * Response wait used by every command except finger capture, which sets its own timeouts.
     */
    protected int defaultPacketTimeout=1000; //in ms
    /**
     * Set when the streams open and cleared when they close, when a write fails, or when the
     * heartbeat gives up after repeated failed pings.
     */
    private boolean _isConnected;
    private final UUID SMUFS_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private boolean isCapturing=false;
    /**
     * Polled by TryReadingResponsePacket and the capture code. While it is set, every pending
     * response wait ends with null, including waits for commands that are not scans.
     */
    private boolean cancelScanRequested=false;
    private CaptureAsync asyncThread=null;
    private HeartBeat heartBeatmonitor=null;
    private TimeoutExpired timeoutExpiedThread;
    /**
     * Latch of the most recently created TimeoutExpired. TryReadingResponsePacket counts it down
     * when it finishes so that the waiting thread ends early.
     */
    private CountDownLatch latchTimeoutExpired=null;
    private CountDownLatch latchScanTimeoutExpired=null;
	DeviceProperties deviceProperties=null;
	/**
	 * Local copy of the device property block. _LoadPropertyBlock fills it, the setters change it
	 * in place and then write the whole block back, and HeartBeat reads the reconnection settings
	 * from it.
	 */
	byte[] _gp_propertyblockData;
	private Handler _deviceDisconnectionHandler=null;
	private String _deviceName=null;
	/**
	 * True between sleep and a successful wakeup or initialize; while it is false, wakeup returns
	 * true without doing anything.
	 */
	private boolean _isSleeping; 
	
	/**
	 * Result of the last connection attempt, readable through getConnectionError; errCode gives
	 * the numeric form 0 to 6.
	 */
	public enum Connection_Errors
	{
		CONNECTION_SUCCESSFULL	(0),
		DEVICE_NOT_CONNECTED	(1),
		INVALID_FIRMWARE_VERSION(2),
		COMMUNICATION_ERROR		(3),
		INVALID_PASSWORD		(4),
		SESSION_ALREADY_EXISTS	(5),
		UNKNOWN 				(6); 
	    protected final int errCode;
	    Connection_Errors(int b) {errCode = b;}
	}
	
	/**
	 * Values posted as Message.obj to the disconnection Handler by the heartbeat and the wakeup
	 * thread.
	 */
	public enum DEVICE_CONNECTION_STATUS
	{
		DEVICE_CONNECTION_DROPPED						(0),
		CAN_NOT_RECONNECT_AS_CONNECTBACK_DISABLED	(2),
		DEVICE_CONNECTEDBACK			(3),
		DEVICE_RECONNECTION_FAILED	(4);
	    public final int conStatus;
	    DEVICE_CONNECTION_STATUS(int c) {conStatus = c;}
	}
	
	/**
	 * Static, so it keeps the result of the last attempt even after the instance is cleared; it
	 * starts as UNKNOWN.
	 */
	private static Connection_Errors m_connError=Connection_Errors.UNKNOWN;
	
    /**
     * Sets up a blank object with no socket; it is only called from _initialize when a new
     * instance is requested.
     */
    private SmufsBTDevice() 
    {
    	_isConnected=false;
    	_btadapter=null;
        _sessionID=0;
        _minFWVerReuired=20;
        _gp_propertyblockData= new byte[Constants.PROPERTY_BLOCK_SIZE];
        _cachedPWD="";
    }

    /**
     * Returns the outcome of the last connect, reconnect or wakeup attempt, which is useful after
     * initialize returns null.
     */
    public static Connection_Errors getConnectionError()
    {
    	return m_connError;
    	
    }
    
	/**
	 * If a live instance exists, it is returned without using the new arguments, and its sleeping
	 * flag is cleared. An instance that does not answer a ping is torn down first, and a fresh one
	 * is then built by _initialize. Returns null on failure, with the reason in
	 * getConnectionError.
	 */
	public static synchronized SmufsBTDevice initialize(String deviceName,String devicePassword,Handler deviceDisconnectionStatusCallback)
	{
		if (SmufsBTDevice._instance!=null)
		{
			// This sends a real ping, so the call can block for up to defaultPacketTimeout when
			// the device is silent.
			if (SmufsBTDevice._instance._isAlive())
			{
				SmufsBTDevice._instance._isSleeping=false;
				return SmufsBTDevice._instance;
			}
			else
			{
				SmufsBTDevice._instance._Cleanup();
				SmufsBTDevice._instance=null;
			}			
		}
		
		return _initialize(deviceName,devicePassword,deviceDisconnectionStatusCallback,true);
	

	}

	 /**
	  * Sends the 16-byte MD5 of the new password and treats the reply as success only when it is
	  * an error packet with the expected length and a success code.
	  */
	 public synchronized boolean setDevicePassword(String devicePassword) 
	 {
		 byte packetSeq=0;
		 Packet rp;
		 try
		 {
			 if (devicePassword==null)
				 return false;
			 
			 if (devicePassword.length()==0)
				 return false;
 			
			 // Accepts only 6 to 15 characters, so the earlier null and empty checks are special
			 // cases of this range.
			 if ((devicePassword.length()<6) || (devicePassword.length()>15))
				 return false;
			 
			 byte[] hdata=getPasswordHash(devicePassword);
				 	 
		    if (sendData(Packet.CreatePacket(Constants.SMUFS_SETPWD, _sessionID, hdata)) == false)				    	  
				    return false;
		       
	       // Each command uses the same step: the global counter has already moved past the packet
	       // just built, so subtracting one and keeping the low 8 bits gives the sequence number
	       // to match in the reply.
	       packetSeq=(byte) (Packet.PacketNumber - 1);//PacketNumber has already been incremented, get the sent packet's number            
		    
		    rp=TryReadingResponsePacket(defaultPacketTimeout,packetSeq);          
	    	if (rp==null)
	    		return false;
	    	
	    	if (rp.command != Constants.SMUFS_ERROR_PACKET || rp.totalLength != Constants.SMUFS_ERRORPACKET_DATA_LEN || rp.data[0] != Constants.SMUFS_ERROR_SUCCESS)
	    		return false;
	    	
	    	// Cached so that later reconnections open their session with the new password.
	    	_cachedPWD=devicePassword;
	    	return true;
	    	
		 }
		 catch(Exception e)
		 {
			 SmufsLog.d( TAG +":: setDevicePassword ", e.getMessage() + "\n" + e.getStackTrace().toString() );
		 }
		 return false;
	 }

	 /**
	  * Sends a parameterless command and reports success only when the device answers with a
	  * success error packet within defaultPacketTimeout.
	  */
	 public synchronized boolean CloseSensorPower() 
	 {
		 byte packetSeq=0;
		 Packet rp;
		 try
		 {
		    if (sendData(Packet.CreatePacket(Constants.SMUFS_CLOSE_SENSOR_PWR, _sessionID, null)) == false)				    	  
				    return false;
		       
	       packetSeq=(byte) (Packet.PacketNumber - 1);//PacketNumber has already been incremented, get the sent packet's number            
		    
		    rp=TryReadingResponsePacket(defaultPacketTimeout,packetSeq);          
	    	if (rp==null)
	    		return false;
	    	
	    	if (rp.command != Constants.SMUFS_ERROR_PACKET || rp.totalLength != Constants.SMUFS_ERRORPACKET_DATA_LEN || rp.data[0] != Constants.SMUFS_ERROR_SUCCESS)
	    		return false;
	    	
	    	return true;  	
		 }
		 catch(Exception e)
		 {
			 SmufsLog.d( TAG +":: CloseSensorPower ", e.getMessage() + "\n" + e.getStackTrace().toString() );
		 }
		 return false;
	 }
		
	 /**
	  * In async mode the call returns at once with CAPTURING_ASYNC. Results then arrive at
	  * scanProgresscallback as Messages whose obj is a FingerImage, arg1 the bytes received so far
	  * and arg2 the expected total. In sync mode the call blocks and holds this instance's lock
	  * for the whole capture, so the heartbeat waits until it ends.
	  */
	 public synchronized FingerImage getFingerScan(boolean aSync,int timeoutms,Handler scanProgresscallback)
	 {		
		 FingerImage fi=new FingerImage();	 
		 fi.capture_Status=FingerImage.ImageCaptureStatus.ERROR_UNKNOWN;
		 
		 // Returns ERROR_UNKNOWN without touching the device when no connection was ever made or
		 // the link is known to be down.
		 if ((_instance==null) || (_isConnected==false))
			 return fi;

		 if (isCapturing)
		 {
			 fi.capture_Status=FingerImage.ImageCaptureStatus.ALREADY_CAPTURING;
			 return fi;
		 }
		 
		 // Clears any leftover cancel request so that it cannot end the new capture straight away.
		 cancelScanRequested=false;
		 
		 if (aSync)
		 {
			 if (scanProgresscallback==null)
			 {
				 fi.capture_Status=FingerImage.ImageCaptureStatus.INVALID_CALLBACK_PROVIDED;
				 return fi;
			 }
			 
			 	asyncThread=new CaptureAsync();
				asyncThread.callBack=scanProgresscallback;
				asyncThread.timeout=timeoutms;
				fi.capture_Status=FingerImage.ImageCaptureStatus.CAPTURING_ASYNC;
				asyncThread.start();
				return fi;
		 }
		 else
		 {
			 return CaptureImageSynchronously(aSync,timeoutms);
		 }
	 }

	 /**
	  * Repeats single scans until an image arrives, a terminal status is returned, or the timeout
	  * thread ends. FINGER_NOT_ON_SENSOR and other non-terminal statuses cause another scan.
	  * Timeouts of 10 ms or less are raised to 10 ms.
	  */
	 private FingerImage CaptureImageSynchronously(boolean async,int timeout)
	 {
		 FingerImage fi=new FingerImage();
		 fi.capture_Status=FingerImage.ImageCaptureStatus.ERROR_UNKNOWN;
		 TimeoutExpired scanTimeout=new TimeoutExpired();
		 if (timeout <=10)
			 timeout=10;
		 
		 scanTimeout.timeoutToWait=timeout;
		 isCapturing=true;
		 try
		 {
			 scanTimeout.start();
			 // The timer thread's liveness is the deadline. A scan already in progress finishes
			 // before the loop notices, so a capture can run past timeout by up to one scan's
			 // packet waits.
			 while (scanTimeout.isAlive())
			 {
				 fi=CaptureSingleScan(false); 
				 if (fi.capture_Status == FingerImage.ImageCaptureStatus.IMAGE_CAPTURED)
				 {
					 SmufsLog.d(TAG,"CaptureImageSynchronously : TrySyncScan returned with image captured...");
					 return fi;
				 }

				 // These statuses end the capture at once, because retrying would not change them.
				 if ((fi.capture_Status == FingerImage.ImageCaptureStatus.SENSOR_NO_POWER) ||
						 (fi.capture_Status == FingerImage.ImageCaptureStatus.ERROR_UNKNOWN) ||
						 (fi.capture_Status == FingerImage.ImageCaptureStatus.GRABIMAGE_FAILED ) ||
						 (fi.capture_Status == FingerImage.ImageCaptureStatus.USER_CANCELED_CAPTURE))
				 {
					 SmufsLog.d(TAG,"CaptureImageSynchronously : TrySyncScan returned with " + fi.capture_Status.toString());
					 return fi;
				 }	
			 }
			 SmufsLog.d(TAG,"CaptureImageSynchronously : finally timedout ...");
			 fi.capture_Status=FingerImage.ImageCaptureStatus.FINGERIMAGE_TIMEDOUT;
			 return fi;

		 }
		 catch(Exception e)
		 {
			 SmufsLog.d(TAG, "CaptureImageSynchronously : in catch block .. exception = " + e.getMessage()+ "\n"+ getStackTraceString(e));
			 fi.capture_Status=FingerImage.ImageCaptureStatus.ERROR_UNKNOWN;
			 return fi;
		 }
		 finally
		 {
				// Releasing the latch makes the timer thread exit now instead of waiting out the
				// rest of the timeout.
				isCapturing=false;
				scanTimeout.latch.countDown();
		 }
	 }	    
	 
	 /**
	  * Works the same way as CloseSensorPower, with the sensor power-on command.
	  */
	 public synchronized boolean StartSensorPower() 
	 {
		 byte packetSeq=0;
		 Packet rp;
		 try
		 {
		    if (sendData(Packet.CreatePacket(Constants.SMUFS_START_SENSOR_PWR, _sessionID, null)) == false)				    	  
				    return false;
		       
	       packetSeq=(byte) (Packet.PacketNumber - 1);//PacketNumber has already been incremented, get the sent packet's number            
		    
		    rp=TryReadingResponsePacket(defaultPacketTimeout,packetSeq);          
	    	if (rp==null)
	    		return false;
	    	
	    	if (rp.command != Constants.SMUFS_ERROR_PACKET || rp.totalLength != Constants.SMUFS_ERRORPACKET_DATA_LEN || rp.data[0] != Constants.SMUFS_ERROR_SUCCESS)
	    		return false;
	    	
	    	return true;  	
		 }
		 catch(Exception e)
		 {
			 SmufsLog.d( TAG +":: StartSensorPower ", e.getMessage() + "\n" + e.getStackTrace().toString() );
		 }
		 return false;
	 }

	 /**
	  * Sends the MD5 of the current password with the clear-password command. On success the
	  * cached password becomes null, so later sessions are opened without hash data, because
	  * getPasswordHash returns null for null.
	  */
	 public synchronized boolean disableDevicePassword(String devicePassword) 
	 {
		 byte packetSeq=0;
		 Packet rp;
		 
		 try
		 {
			 if (devicePassword==null)
				 return false;
			 
			 if (devicePassword.length()==0)
				 return false;
 			
			 if ((devicePassword.length()<6) || (devicePassword.length()>15))
				 return false;
			 
			 byte[] hdata=getPasswordHash(devicePassword);
				 	 
		    if (sendData(Packet.CreatePacket(Constants.SMUFS_CLRPWD, _sessionID, hdata)) == false)				    	  
				    return false;
		       
	       packetSeq=(byte) (Packet.PacketNumber - 1);//PacketNumber has already been incremented, get the sent packet's number            
		    
		    rp=TryReadingResponsePacket(defaultPacketTimeout,packetSeq);                    	    
	    	if (rp==null)
	    		return false;
	    	
	    	if (rp.command != Constants.SMUFS_ERROR_PACKET || rp.totalLength != Constants.SMUFS_ERRORPACKET_DATA_LEN || rp.data[0] != Constants.SMUFS_ERROR_SUCCESS)
	    		return false;
	    		    	    		
	    	_cachedPWD=null;
	    	return true;
	    	
		 }
		 catch(Exception e)
		 {
			 SmufsLog.d( TAG +":: disableDevicePassword ", e.getMessage() + "\n" + e.getStackTrace().toString() );
		 }
		 return false;
	 }

	 /**
	  * Accepts 5 to 20 percent and stores the value in byte 13 of the property block. For example,
	  * 12 is written as 0x0C.
	  */
	 public synchronized boolean setDeviceAutoShutdown(int batteryPercent) 
	 {
		 Packet p;
		 int newth=10;
		 if ((batteryPercent >= 5) && (batteryPercent <=20))
		 {
			 newth=batteryPercent;
		 }
		else
			return false;
		
		 // The block is reloaded from the device only when neither marker byte holds its expected
		 // value. Otherwise the cached copy is patched directly.
		 if (((_gp_propertyblockData[1]&0xFF)!=0xef) && ((_gp_propertyblockData[0]&0xFF) != 0xea))
		 {	//invalid or corrupt marker 
			 p=_LoadPropertyBlock();;
			 if (p==null)
				 return false;
			 
			 // The reply must be a properties response of the full block length, because
			 // _LoadPropertyBlock does not check this itself.
			 if ((p.command != Constants.SMUFS_GET_DEVICE_PROPERTIES_RESPONSE) || (p.totalLength!=Constants.SMUFS_DEVICE_PROPERTIES_RESPONSEDATA_LEN))
				  return false;
			 
			 _gp_propertyblockData[13]=(byte)(newth & 0xff);			 
		 }
		 else 
		 {
			 _gp_propertyblockData[13]=(byte)(newth & 0xff);
		 }
		 // Writes the whole block back, so all cached settings are sent along with the one just
		 // changed.
		 return _SavePropertyBlock(_gp_propertyblockData);

	 }

	 /**
	  * Accepts 1 to 5 seconds and stores the value in byte 203. HeartBeat's reconnection loop
	  * sleeps this many seconds between attempts.
	  */
	 public synchronized boolean setDeviceAutoConnectFrequency(int frequencysecs) 
	 {
		 Packet p;
		 if ((frequencysecs > 0) && (frequencysecs <= 5))
		 {
			 //valid
		 }
		 else
			 return false;
	
		 if (((_gp_propertyblockData[1]&0xFF)!=0xef) && ((_gp_propertyblockData[0]&0xFF) != 0xea))
		 {	//invalid or corrupt marker 
			 p=_LoadPropertyBlock();;
			 if (p==null)
				 return false;
			 
			 if ((p.command != Constants.SMUFS_GET_DEVICE_PROPERTIES_RESPONSE) || (p.totalLength!=Constants.SMUFS_DEVICE_PROPERTIES_RESPONSEDATA_LEN))
				  return false;
			 
			 _gp_propertyblockData[203]=(byte)(frequencysecs & 0xff);			 
		 }
		 else 
		 {
			 _gp_propertyblockData[203]=(byte)(frequencysecs & 0xff);			 
		 }
		 return _SavePropertyBlock(_gp_propertyblockData);
	 }

	 /**
	  * Accepts 1 to 50 and stores the value in byte 161. HeartBeat uses it as the number of
	  * reconnection attempts.
	  */
	 public synchronized boolean setDeviceAutoConnectCount(int count) 
	 {
		 Packet p;
		 if ((count > 0) && (count <= 50))
		 {
			 //valid
		 }
		 else
			 return false;
	
		 if (((_gp_propertyblockData[1]&0xFF)!=0xef) && ((_gp_propertyblockData[0]&0xFF) != 0xea))
		 {	//invalid or corrupt marker 
			 p=_LoadPropertyBlock();;
			 if (p==null)
				 return false;
			 
			 if ((p.command != Constants.SMUFS_GET_DEVICE_PROPERTIES_RESPONSE) || (p.totalLength!=Constants.SMUFS_DEVICE_PROPERTIES_RESPONSEDATA_LEN))
				  return false;
			 
			 _gp_propertyblockData[161]=(byte)(count & 0xff);;			 
		 }
		 else 
		 {
			 _gp_propertyblockData[161]=(byte)(count & 0xff);;
		 }
		 return _SavePropertyBlock(_gp_propertyblockData);
	 }

	 /**
	  * Stores 1 or 0 in byte 31. When the cached block reports the feature off, HeartBeat stops
	  * after a dropped link instead of reconnecting.
	  */
	 public synchronized boolean setAutoConnectFeature(boolean enabled) 
	 {
		 Packet p;
			 
		 if (((_gp_propertyblockData[1]&0xFF)!=0xef) && ((_gp_propertyblockData[0]&0xFF) != 0xea))
		 {	//invalid or corrupt marker 
			 p=_LoadPropertyBlock();;
			 if (p==null)
				 return false;
			 
			 if ((p.command != Constants.SMUFS_GET_DEVICE_PROPERTIES_RESPONSE) || (p.totalLength!=Constants.SMUFS_DEVICE_PROPERTIES_RESPONSEDATA_LEN))
				  return false;
			    	 	
			 if (enabled)
				 _gp_propertyblockData[31]=(byte)1;
			 else
				 _gp_propertyblockData[31]=(byte)0;
				 
		 }
		 else 
		 {
			 if (enabled)
				 _gp_propertyblockData[31]=(byte)1;
			 else
				 _gp_propertyblockData[31]=(byte)0;
		 }
		 return _SavePropertyBlock(_gp_propertyblockData);
	 }

	 /**
	  * Accepts 180 to 900 seconds, or 0, and stores the value little-endian in bytes 11 and 12.
	  * For example, 900 is 0x0384, so byte 11 becomes 0x84 and byte 12 becomes 0x03.
	  */
	 public synchronized boolean setDeviceConnectedTimeout(int timeOutsecs) 
	 {
	    Packet p;
	    int newTimeoutval=0;
	       
	    if ((timeOutsecs >= 180) && (timeOutsecs <=900))
	    {
	    	newTimeoutval=timeOutsecs;
	    }
	    else
	    {
	    	if (timeOutsecs==0)
	    		newTimeoutval=0;
	    	else
	    		return false;
	    }
	    	
	    
		 if (((_gp_propertyblockData[1]&0xFF)!=0xef) && ((_gp_propertyblockData[0]&0xFF) != 0xea))
		 {	//invalid or corrupt marker 
			 p=_LoadPropertyBlock();;
			 if (p==null)
				 return false;
			 
			 if ((p.command != Constants.SMUFS_GET_DEVICE_PROPERTIES_RESPONSE) || (p.totalLength!=Constants.SMUFS_DEVICE_PROPERTIES_RESPONSEDATA_LEN))
				  return false;
			 
			 _gp_propertyblockData[11]=(byte)(newTimeoutval & 0xff);
			 _gp_propertyblockData[11+1]=(byte)((newTimeoutval>>8) & 0xff);
			 
		 }
		 else 
		 {
			 _gp_propertyblockData[11]=(byte)(newTimeoutval & 0xff);
			 _gp_propertyblockData[11+1]=(byte)((newTimeoutval>>8) & 0xff);
		 }
		 
		 return _SavePropertyBlock(_gp_propertyblockData);
	 }


	 /**
	  * Uses the same range and encoding as setDeviceConnectedTimeout, but writes to bytes 9 and
	  * 10. For example, 180 is 0xB4, so byte 9 becomes 0xB4 and byte 10 becomes 0x00.
	  */
	 public synchronized boolean setDeviceIdleTimeout(int timeOutsecs) 
	 {
		 Packet p;
		 int newTimeoutval=0;
		    
		 if ((timeOutsecs >= 180) && (timeOutsecs <=900))
		 {
		    	newTimeoutval=timeOutsecs;
		 }
		 else
		 {
		    	if (timeOutsecs==0)
		    		newTimeoutval=0;
		    	else
		    		return false;
		 }
		    	
		    
			 if (((_gp_propertyblockData[1]&0xFF)!=0xef) && ((_gp_propertyblockData[0]&0xFF) != 0xea))
			 {	//invalid or corrupt marker 
				 p=_LoadPropertyBlock();;
				 if (p==null)
					 return false;
				 
				 if ((p.command != Constants.SMUFS_GET_DEVICE_PROPERTIES_RESPONSE) || (p.totalLength!=Constants.SMUFS_DEVICE_PROPERTIES_RESPONSEDATA_LEN))
					  return false;
				 
				 _gp_propertyblockData[9]=(byte)(newTimeoutval & 0xff);
				 _gp_propertyblockData[9+1]=(byte)((newTimeoutval>>8) & 0xff);
				 
			 }
			 else 
			 {
				 _gp_propertyblockData[9]=(byte)(newTimeoutval & 0xff);
				 _gp_propertyblockData[9+1]=(byte)((newTimeoutval>>8) & 0xff);
			 }
			 
			 return _SavePropertyBlock(_gp_propertyblockData);
	 }
		
	 /**
	  * Polls the receive buffer every readFrequncy ms for a packet with sequence packetSeq until
	  * the timer thread ends. With timeout 1000 and frequency 50, that is about 20 attempts.
	  * Returns null on timeout, on cancel or on an exception.
	  */
	 private Packet TryReadingResponsePacket(int timeout,int readFrequncy,byte packetSeq)
	 { 
		 Packet p=null;
		 
		 timeoutExpiedThread=new TimeoutExpired();
		 timeoutExpiedThread.timeoutToWait=timeout;
		 try
		 {
			 timeoutExpiedThread.start();
			 while (timeoutExpiedThread.isAlive())
			 {
				 // Checked before each poll so that a cancel can end a wait within one poll
				 // interval.
				 if (cancelScanRequested)
					 return null;
				 
				 p=DataPacket.getPacket(m_reader_Buffer,packetSeq);
				 if (p!=null)
				 {
					 return p;
				 }
				 Thread.sleep(readFrequncy);
			 }
			 return p;
		 }
		 catch (InterruptedException ie)
		 {
			 SmufsLog.d(TAG, "interrupted Exception in TryReadingResponsePacket :: " + ie.getMessage() + "\n" + ie.getStackTrace().toString());
		 }
		 catch (Exception e)
		 {
			 SmufsLog.d(TAG, "Exception in TryReadingResponsePacket :: " + e.getMessage() + "\n" + e.getStackTrace().toString());
		 }
		 finally
		 {
    		 // Counts down the latch of the timer most recently created on this object, which
    		 // releases its thread early once a packet has been found.
    		 latchTimeoutExpired.countDown();
		 }

		 return p;
	 }

	 /**
	  * Drops the link but keeps the singleton, along with the cached name, password and handler,
	  * so that wakeup can rebuild the connection. Any capture is cancelled first and the heartbeat
	  * is stopped, so it does not report the drop as a failure.
	  */
	 public boolean sleep()
	 {
		 try
		 {
			 	cancelFingerScan();
				SmufsLog.d(TAG,"going to sleep, close in and out stremas ...");
				StopHeartbeat();
				_Cleanup();
				_isSleeping=true;
				return true;
		 }
		 catch (Exception e)
		 {
			 SmufsLog.d(TAG+"::sleep", e.getStackTrace().toString());
		 }
		 return false;
	 }
	 
	 /**
	  * Reconnects in the background for wakeup and reports the result through the new handler.
	  */
	 protected class wakeupAsync extends Thread
	 {
		public Handler _callback=null;
		
		public void run()
		{
			if (SmufsBTDevice._instance ==null)
			{
				return;
			}
			
			// wakeup holds this same lock when it starts the thread, so the thread waits here
			// until wakeup has returned.
			synchronized (SmufsBTDevice._instance)
			{
				try
				{
					// Makes up to three attempts 500 ms apart, reusing the existing instance. On
					// success, _initialize has already set the handler to _callback, so
					// DEVICE_CONNECTEDBACK reaches the new handler.
					for (int i=0;i<3;i++)
					{
						if (SmufsBTDevice._initialize(_deviceName, _cachedPWD, _callback, false) != null)
						{
							PostDeviceConnectionStatus(DEVICE_CONNECTION_STATUS.DEVICE_CONNECTEDBACK);
							return ;
						}
						Thread.sleep(500);
					}

					// Installed by hand on failure, because _initialize only stores the handler
					// when it succeeds.
					_deviceDisconnectionHandler=_callback;
					PostDeviceConnectionStatus(DEVICE_CONNECTION_STATUS.DEVICE_RECONNECTION_FAILED);
					// After a failed wakeup the singleton is gone, so the next step must be a
					// fresh initialize.
					SmufsBTDevice._instance=null;					
					return;
				}
				catch (Exception e)
				{
					SmufsLog.d(_instance.TAG,"::wakeupAsync exception = " +e.getMessage() + "\n" + getStackTraceString(e));
				}
			}
		}
	 }
	 
	 /**
	  * Returns false with no instance and true when not sleeping. With a callback, reconnection
	  * runs on wakeupAsync and true only means it was started. Without one, a single synchronous
	  * attempt is made with the stored handler, and a failure clears the singleton.
	  */
	 public synchronized boolean wakeup(Handler deviceDisconnectionStatusCallback)
	 {
		 if (_instance == null)
			 return false;
		 
		 if (_isSleeping==false)
			 return true;
		 
		 if (deviceDisconnectionStatusCallback!=null)
		 {
		 	wakeupAsync async= new wakeupAsync();
		 	async._callback=deviceDisconnectionStatusCallback;
		 	async.start();
		 	return true;
		 }
		 else
		 {
			 if (_initialize(_deviceName, _cachedPWD, _deviceDisconnectionHandler, false) != null)
			 {
				 _isSleeping=false;
				 return true;
			 }
			 else
			 {
				 SmufsBTDevice._instance=null;					
				 return false;
			 }
		 }		 
	 }
	 
	 /**
	  * The shutdown command is sent without waiting for a reply. The heartbeat is stopped before
	  * cleanup so that it does not treat the closed link as a drop and try to reconnect, and the
	  * singleton is then cleared.
	  */
	 public boolean disconnect(boolean shutdown)
	 {
			try
			{
				if (shutdown)
				{
					_ShutdownDevice();
				}
				
				SmufsLog.d(TAG,"disconnecting device");
				
				StopHeartbeat();
				_Cleanup();
				SmufsBTDevice._instance=null;
				return true;
			}
			catch (Exception e)
			{
				SmufsLog.d(TAG+"::disconnect", e.getStackTrace().toString());
			}
			return false;
	 }
	 
	 /**
	  * Interrupts the heartbeat every 100 ms until it exits. An interrupt ends its sleep or its
	  * packet waits, which throws out of its run loop.
	  */
	 private void StopHeartbeat()
	 {
		 try
		 {
				while (heartBeatmonitor.isAlive())
				{
					heartBeatmonitor.interrupt();
					Thread.sleep(100);
					SmufsLog.d(TAG, "waiting for heartBeatmonitor thread to terminate...");
				}
				heartBeatmonitor=null;
			}
			catch (Exception e)
			{
				SmufsLog.d(TAG+"::StopHeartbeat exception", e.getStackTrace().toString());
			}

	 }
	 
	 private void _ShutdownDevice()
	 {
		try
		{
			SmufsLog.d(TAG,"shutting down the device");
			sendData(Packet.CreatePacket(Constants.SMUFS_SHUTDOWN, _sessionID, null));
			
		}
		catch (Exception e)
		{
			SmufsLog.d(TAG+"::_ShutdownDevice", e.getStackTrace().toString());
		}

	 }
	 
	 /**
	  * Interrupts the reader and then closes both streams. The reader only checks its interrupt
	  * flag between reads, so closing the streams is what ends a read that is blocked. The method
	  * then waits in 100 ms steps for the reader to exit before marking the link down.
	  */
	 private void _CloseIOStreams()
	 {
		try
		{
			SmufsLog.d(TAG,"in _CloseIOStreams");
			if (readingThread!=null)
			{
				if (readingThread.isAlive())
				{
					readingThread.interrupt();
				}
			}
			if (inStream != null)
	                inStream.close();
             if (outStream != null)
                 outStream.close();

             inStream=null;
             outStream=null;
             
             
             while (readingThread.isAlive())
            	 Thread.sleep(100);
             
             _isConnected = false;
             readingThread=null;
		}
		catch (Exception e)
		{
			SmufsLog.d(TAG, "_CloseIOStreams : in exception ,  " + e.getMessage()+ "\n"+ getStackTraceString(e));
		}
	 }
	 
	 /**
	  * Closes the streams before the socket so that the reader thread has finished before the
	  * socket goes away. Also drops the device reference.
	  */
	 private void _Cleanup()
	 {
		try 
		{
			SmufsLog.d(TAG,"in _Cleanup");
			_CloseIOStreams();
            if (_btDevice != null)
            	_btDevice = null;

            if (_btSocket != null)
             _btSocket.close();
           _btSocket = null;

		} 
		catch (Exception e) 
		{
			SmufsLog.d(TAG, "_Cleanup : in exception ,  " + e.getMessage()+ "\n"+ getStackTraceString(e));
		}
	 }
	 
	 /**
	  * This method is not synchronized, so it can run on another thread while a synchronous
	  * capture holds the instance lock. It sets the cancel flag, waits for any async capture
	  * thread to exit, then pauses 300 ms and clears the receive buffer so that partial image
	  * packets still arriving cannot be matched by the next command.
	  */
	 public void cancelFingerScan()
	 {
		 try
		 {
			 if (isCapturing==false)
				 return;
		 
			SmufsLog.d(TAG, "Cancel scan requested...");
			cancelScanRequested=true;
			while (asyncThread!=null && asyncThread.isAlive())
			{
				asyncThread.interrupt();
				Thread.sleep(100);
				SmufsLog.d(TAG, "Waiting foe capture thread to terminate...");
			}
			Thread.sleep(300);
			m_reader_Buffer.reset();
		 }
		 catch(Exception e)
		 {
			 SmufsLog.d(TAG , "in exception , CancelFingerScan := " + e.getMessage() + "\n" + getStackTraceString(e));
		 }
		 finally 
		 {
		
			 // The flag is cleared on every path, so the next capture starts without a stale
			 // cancel.
			 cancelScanRequested=false;
		 }
	 }
	 
	 /**
	  * This performs a live ping, not a flag check, so it costs a round trip of up to
	  * defaultPacketTimeout.
	  */
	 public synchronized boolean isConnected()
	 {
		 return _isAlive();
	 }
	 
	 /**
	  * Pings with the current session ID. A device that has dropped the session or does not reply
	  * within defaultPacketTimeout makes this return false.
	  */
	 private boolean _isAlive()
	 {
		 byte packetSeq=0;
		 Packet p;
		 try 
		 { 
		    if (sendData(Packet.CreatePacket(Constants.SMUFS_AREYOUALIVE, _sessionID, null))==false)
		       return false;
		    packetSeq=(byte) (Packet.PacketNumber - 1);//PacketNumber has already been incremented, get the sent packet's number 
		    p= TryReadingResponsePacket(defaultPacketTimeout,packetSeq);          
	    	if (p==null)
	    	{
	    		SmufsLog.d(TAG, "returning false in isAlive  failed to get response packet for SMUFS_AREYOUALIVE");
	    		return false;
	    	}
	    	
	    	if (p.command != Constants.SMUFS_ERROR_PACKET || p.totalLength != Constants.SMUFS_ERRORPACKET_DATA_LEN || p.data[0] != Constants.SMUFS_ERROR_SUCCESS)
	    		return false;
		 }
		 catch(Exception e) 
		 {
			 SmufsLog.d(TAG, e.getMessage() + "\n" + e.getStackTrace().toString());
			 return false;
		 }
		 return true;
	 }
	 
	 /**
	  * Polls every 50 ms, which is used for all ordinary command replies.
	  */
	 private Packet TryReadingResponsePacket(int timeout,byte packetSeq)
	 {
		 return TryReadingResponsePacket(timeout,50,packetSeq);
	 }
	 
	 public int getSDKVersion()
	 {
		 // Packs the three version values into one int. With 2, 1 and 20 this gives 0x02010014,
		 // which is 33619988.
		 return VER_MAJOR<<24 | VER_MINOR<<16 | SVN_VERSION;
	 }
	 
	 /**
	  * Reads the block from the device each time. As a side effect this refreshes
	  * _gp_propertyblockData, which the setters and HeartBeat use. Returns null on any failure.
	  */
	 public synchronized DeviceProperties getProperties()
	 {
		Packet p;
		DeviceProperties deviceProperties=null; 
		try
		{
			p=_LoadPropertyBlock();
			if (p==null)
				return null;
			
			if ((p.command != Constants.SMUFS_GET_DEVICE_PROPERTIES_RESPONSE) || (p.totalLength!=Constants.SMUFS_DEVICE_PROPERTIES_RESPONSEDATA_LEN))
				return null;
			
			deviceProperties=new DeviceProperties(p.data);
			
		}
		catch(Exception e)
		{
			SmufsLog.d(TAG,"::getProperties exception = " +e.getMessage() + "\n" + getStackTraceString(e));
		}
		return deviceProperties ;
	 }
	  
	 /**
	  * Captures the full printed stack trace as text for the log lines.
	  */
	 private static String getStackTraceString(Exception e)
	 {
	        StringWriter writer = new StringWriter();
	        PrintWriter printWriter = new PrintWriter(writer);
	        e.printStackTrace(printWriter);
	        return writer.toString();
	 }


		/**
		 * @param buffer - byte array of data to write to the stream
		 * @return true if the data was written
		 */
		private boolean sendData (byte[] buffer)
		{
			// Clears the receive buffer before writing, so a reply can only be matched against
			// bytes that arrive after this command. An IOException marks the link down, which
			// HeartBeat then treats as a dropped connection.
			try
			{
				m_reader_Buffer.reset();
				outStream.write(buffer);
				return true;
			}
			catch (IOException ioe)
			{
				_isConnected=false;
				SmufsLog.d( TAG, "sendData : in io exception, seems like device disconnected " + ioe.getMessage()+ "\n"+ getStackTraceString(ioe));
			}
			catch (Exception e)
			{
				SmufsLog.d( TAG, "sendData : : in exception , sendData := " + e.getMessage() + "\n" + getStackTraceString(e));
			}
			return false;
		}

		/**
		 * Timer whose run ends either after timeoutToWait ms or when its latch is counted down.
		 * Callers loop while it isAlive().
		 */
		private class TimeoutExpired extends Thread
		{
			public int timeoutToWait=0;
			/**
			 * Creating the timer also publishes its latch in latchTimeoutExpired, so the latest
			 * TryReadingResponsePacket or synchronous capture can release it.
			 */
			private final CountDownLatch latch=latchTimeoutExpired=new CountDownLatch(1);
			public void run()
			{
				try
				{
					latch.await(timeoutToWait,TimeUnit.MILLISECONDS);
				}
				catch (Exception e)
				{
					SmufsLog.d(TAG, "in exception , TimeoutExpired := " + e.getMessage() + "\n" + getStackTraceString(e));
				}
			}
		}
		
		/**
		 * Works like TimeoutExpired for an async capture, publishing its latch in
		 * latchScanTimeoutExpired.
		 */
		private class TimeoutScanExpired extends Thread
		{
			public int timeoutToWait=0;
			private final CountDownLatch latch=latchScanTimeoutExpired=new CountDownLatch(1);
			public void run()
			{
				try
				{
					latch.await(timeoutToWait,TimeUnit.MILLISECONDS);
					SmufsLog.d(TAG,"TimeoutScanExpired : quiting thread...");
				}
				catch (Exception e)
				{
					SmufsLog.d(TAG, "in exception , TimeoutScanExpired := " + e.getMessage()+ "\n"+ getStackTraceString(e));
				}
				
			}
		}
		
		/**
		 * Background capture loop. Status and progress from each scan reach callBack through the
		 * queue and callBackThread. Only the user-cancel-before-scan, timeout and exception
		 * results are sent straight to the Handler.
		 */
		private class CaptureAsync extends Thread
		{
			protected FingerImage fi=new FingerImage();
			protected Handler callBack;
			protected int timeout=0;
							
			public void run()
			{
				isCapturing=true;
				// Timeouts of 10 ms or less are raised to 10 ms, as in the synchronous path.
				TimeoutScanExpired timeoutScanExpiedThread=new TimeoutScanExpired();
				if (timeout <=10)
					 timeout=10;
				
				timeoutScanExpiedThread.timeoutToWait=timeout;
				
				callBackThread cb= new callBackThread();
				cb.callBack=callBack;
				// Clears messages left in the queue by an earlier capture before the new relay
				// thread starts.
				callbackMessageArray.clear();
				cb.start();
				
				 try
				 {
					 timeoutScanExpiedThread.start();
					 while (timeoutScanExpiedThread.isAlive())
					 {
						 if (cancelScanRequested)
						 {
							 fi.capture_Status=FingerImage.ImageCaptureStatus.USER_CANCELED_CAPTURE;
							 callBack.sendMessage(FillMessage(fi,0,0));
							 return ;
						 }
						 
						 fi=CaptureSingleScan(true); 
						 // When a cancel arrives during a scan, the scan has already queued
						 // USER_CANCELED_CAPTURE, so this returns without sending a second
						 // message.
						 if (cancelScanRequested)
							 return;

							// _CallbackIfRequired returns null when queuing fails, and that case
							// is treated as ERROR_UNKNOWN.
							if (fi==null)
							{
								fi=new FingerImage();
								fi.capture_Status=FingerImage.ImageCaptureStatus.ERROR_UNKNOWN;
							}
						 
						 if (fi.capture_Status == FingerImage.ImageCaptureStatus.IMAGE_CAPTURED)
						 {
							 SmufsLog.d(TAG,"CaptureAsync : TrySyncScan returned with image captured...");
							 // The captured image message was already queued inside
							 // CaptureSingleScan, so only the timer needs releasing here.
							 latchScanTimeoutExpired.countDown();
							 return ;
						 }

						 if ((fi.capture_Status == FingerImage.ImageCaptureStatus.SENSOR_NO_POWER) ||
								 (fi.capture_Status == FingerImage.ImageCaptureStatus.ERROR_UNKNOWN) ||
								 (fi.capture_Status == FingerImage.ImageCaptureStatus.GRABIMAGE_FAILED ) ||
								 (fi.capture_Status == FingerImage.ImageCaptureStatus.USER_CANCELED_CAPTURE))
						 {
							 SmufsLog.d(TAG,"CaptureAsync : TrySyncScan returned with " + fi.capture_Status.toString());
							 latchScanTimeoutExpired.countDown();
							 return ;
						 }	
						 
						 if ( fi.capture_Status == FingerImage.ImageCaptureStatus.FINGER_NOT_ON_SENSOR)
						 {
							 SmufsLog.d(TAG,"CaptureAsync : TrySyncScan returned with " + fi.capture_Status.toString());
						 }
					 }
					 
					 SmufsLog.d(TAG,"CaptureAsync : finally timedout ...");
					 fi.capture_Status=FingerImage.ImageCaptureStatus.FINGERIMAGE_TIMEDOUT;
					 callBack.sendMessage(FillMessage(fi,0,0));
				 }
				 catch(Exception e)
				 {
					 SmufsLog.d(TAG, "CaptureAsync : in catch block .. exception = " + e.getMessage()+  "\n"+ getStackTraceString(e));
					 fi.capture_Status=FingerImage.ImageCaptureStatus.ERROR_UNKNOWN;
					 callBack.sendMessage(FillMessage(fi, 0, 0));
				 }
				 finally
				 {
					isCapturing=false;
					latchScanTimeoutExpired.countDown();
					// The interrupt makes callBackThread flush whatever is still queued to the
					// Handler and then exit.
					cb.interrupt();
				 }
			}	
		}
		
		
/**
 * Watchdog started by _initialize. Every 3 s it takes the instance lock and pings the device.
 * After repeated failures it reports the drop and, if the cached property block allows it,
 * reconnects in place.
 */
protected class  HeartBeat extends Thread
{
private final int beatRate=3000; // 3sec

	public void run()
	{
		try
		{
			while (true)
			{
				Thread.sleep(beatRate);
				
				if (_instance==null)
				{
					SmufsLog.d(TAG,"Exiting HeartBeat Thread as instance is null");
					return;
				}
				
				// Taking the instance lock keeps pings from mixing with a command or a scan that
				// is using the receive buffer.
				synchronized (SmufsBTDevice._instance)
				{
					boolean isAliveres;
					int tryisAliveCount=0;
					// After a failed ping it retries three more times, 200 ms apart, clearing the
					// buffer each time. If the fourth call in a row fails, the link is marked
					// down.
					isAliveres=_isAlive();
					while (isAliveres==false)
					{
						SmufsLog.d(TAG,"HeartBeat Thread : Something wrong isalive returned false...");	
						Thread.sleep(200);
						tryisAliveCount++;
						m_reader_Buffer.reset();
						if (tryisAliveCount > 3)
						{
							_isConnected=false;
							break;
						}
						isAliveres = _isAlive();
					}
					
					//if isalive is false and its consecutive try fails or the socket itself failed on writing, then _isConnected  will be false.
					if ((isAliveres==false && _isConnected==false))
					{
						// A drop is reported before any reconnection attempt, so the handler sees
						// DEVICE_CONNECTION_DROPPED followed by one of the outcome statuses.
						PostDeviceConnectionStatus(DEVICE_CONNECTION_STATUS.DEVICE_CONNECTION_DROPPED);
						SmufsLog.d(TAG,"definitely disconnected ... isalive and isconnected are false");
						//check if the local device property present in class level instance or not.
						if (_gp_propertyblockData==null)
						{
							SmufsLog.d(TAG,"Exiting HeartBeat Thread local property block is null, shud not be the case ... ");
							_Cleanup();
							Thread.sleep(100);
							PostDeviceConnectionStatus(DEVICE_CONNECTION_STATUS.DEVICE_RECONNECTION_FAILED);
							return;
						}
						
						// The reconnection settings come from the cached block loaded at connect
						// time or last saved, not from a fresh read, since the link is down.
						DeviceProperties dp= new DeviceProperties(_gp_propertyblockData);
						if (dp.AutoConnectBackFeature == false)
						{
							PostDeviceConnectionStatus(DEVICE_CONNECTION_STATUS.CAN_NOT_RECONNECT_AS_CONNECTBACK_DISABLED);
							SmufsLog.d(TAG,"Exiting HeartBeat Thread as Auto connect is false, heart beat is not required any more... ");
							return;
						}
						
						// On success the loop goes on using this same thread. _initialize's
						// StartheartBeat finds this thread still alive and does not start another
						// one.
						if (AttemptReconnection(dp.AutoConnectBackAttemptCount,dp.AutoConnectBackFrequency)==false)
						{
							PostDeviceConnectionStatus(DEVICE_CONNECTION_STATUS.DEVICE_RECONNECTION_FAILED);
							SmufsLog.d(TAG,"Exiting HeartBeat Thread as AttemptReconnection failed, heart beat is not required any more... ");
							return;
						}
						PostDeviceConnectionStatus(DEVICE_CONNECTION_STATUS.DEVICE_CONNECTEDBACK);
					}
				
					SmufsLog.d(TAG,"HeartBeat : OK");
				}
			}
		}
		catch (Exception e)
		{
			SmufsLog.d(TAG,"HeartBeat : in catch block .. exception = " + e.getMessage()+ "\n"+ getStackTraceString(e));
		}
	}
	
	/**
	 * Makes up to autoConnectBackAttemptCount attempts and sleeps autoConnectBackFrequency seconds
	 * after each failure. With a count of 3 and a frequency of 2, it tries three times and sleeps
	 * for up to 6 s in total.
	 */
	private boolean AttemptReconnection(int autoConnectBackAttemptCount,int autoConnectBackFrequency)
	{
		try
		{
			// Closes the old socket and streams first, so each attempt opens a new socket on the
			// existing instance.
			_Cleanup();
			
			
			for (int i=1; i<=autoConnectBackAttemptCount;i++)
			{
				SmufsLog.d(TAG,"Attempting to reconect , Attempt : "+ i);
				if (SmufsBTDevice._initialize(_deviceName, _cachedPWD, _deviceDisconnectionHandler, false) !=null)
				{
					SmufsLog.d(TAG,"Successfully connected ...");
					return true;
				}
				
				Thread.sleep(autoConnectBackFrequency*1000);//convert to milisec
			}
		}
		catch (Exception e)
		{
			SmufsLog.d(TAG,"HeartBeat : AttemptReconnection in catch block .. exception = " + e.getMessage()+ "\n"+ getStackTraceString(e));
		}
		
		return false;
	}
}

	/**
	 * Sends the status as Message.obj to the disconnection Handler, and sends nothing when no
	 * Handler is set.
	 */
	private void PostDeviceConnectionStatus(DEVICE_CONNECTION_STATUS _status)
	{
		if (_deviceDisconnectionHandler!=null)
		{
	    	Message m =new Message();
	    	m.obj=_status;
	    	_deviceDisconnectionHandler.sendMessage(m);			
		}
		
	}
							
	/**
	 * Builds a capture message with the image as obj, the bytes received as arg1 and the expected
	 * total as arg2.
	 */
	private Message FillMessage(FingerImage fi,int receivedBytes,int totalBytes)
	{
		  Message m = new Message();
       	  m.obj=fi;
       	  m.arg1=receivedBytes;
       	  m.arg2=totalBytes;
       	  return m;
	}
	

	/**
	 * Moves queued capture messages to the Handler on its own thread, so the capture never blocks
	 * on sendMessage.
	 */
	private class callBackThread extends Thread
	{
		protected Handler callBack=null;
		Message m;
		
		public void run()
		{
			try
			{
				while (true)
				{
			       	m=callbackMessageArray.take();
			       	callBack.sendMessage(m);
				}
			}
			catch (InterruptedException e)
			{
				// On interrupt, any messages still queued are sent before the thread exits, so the
				// final status is not lost.
				while ((m=callbackMessageArray.poll())!=null)
					callBack.sendMessage(m);
				SmufsLog.d(TAG,"callBackThread : sleep is interrupted, so quiting thread...");
			}
			catch (Exception e)
			{
				SmufsLog.d(TAG,"callBackThread : exception...");
			}
		}
		
	}
	
	    /**
	     * Reads up to 10 KiB at a time from the socket and appends it to m_reader_Buffer, where
	     * DataPacket.getPacket looks for complete packets. It runs until interrupted or until a
	     * read throws after the streams are closed.
	     */
	    private class readerThread extends Thread
	    {
	        byte[] tmp = new byte[10*1024];
	        int byteCount = 0;

	        public void run()
	        {
	            try
	            {
	                while (true)
	                {
	                    if (readingThread.isInterrupted() == true)
	                    {
	                            return;
	                    }

	                    byteCount = inStream.read(tmp);

	                    m_reader_Buffer.put(tmp, byteCount);
	                }
	            }
	            catch (IOException ioe)
	            {
					SmufsLog.d(TAG, "readerThread : in io exception, seems like device disconnected " + ioe.getMessage()+ "\n"+ getStackTraceString(ioe));
	            }
	            catch (Exception e)
	            {
					SmufsLog.d(TAG, "readerThread : exception : " + e.getMessage()+ "\n"+ getStackTraceString(e));
	            }
	        }
	    }

	    /**
	     * Opens the streams, starts the reader, then opens a session, pings, and reads the
	     * properties to check the firmware version. Every failure closes the link and records the
	     * reason in m_connError. On success the property block cache is already loaded.
	     */
	    private boolean _StartIOStreams(String devicePassword)
		{
			try
			{
	            inStream = new DataInputStream(_btSocket.getInputStream());
	            outStream = new DataOutputStream(_btSocket.getOutputStream());
	            
	            // A reader object is only created when none exists; _CloseIOStreams sets it to
	            // null, so each reconnection gets a new thread.
	            if (readingThread == null)
	                readingThread = new readerThread();

	            readingThread.setPriority(Thread.MAX_PRIORITY);
	            readingThread.start();
	            
	            // Marked connected before the session opens, so the commands below go out on the
	            // new streams.
	            _isConnected = true;
	            
	            int errCode = _OpenSession(devicePassword);
	            if (errCode == Constants.SMUFS_ERROR_SUCCESS)
				{
					if (_isAlive() == true)
					{
						DeviceProperties dp=getProperties();
						// getProperties also fills _gp_propertyblockData here, which later gives
						// HeartBeat its reconnection settings.
						if (dp.DeviceVersion1 >= _minFWVerReuired)
						{
							m_connError=Connection_Errors.CONNECTION_SUCCESSFULL;
							return true;	
						}
						else
						{
							m_connError=Connection_Errors.INVALID_FIRMWARE_VERSION;
							_Cleanup();
						}
					}
					else
					{
						m_connError=Connection_Errors.COMMUNICATION_ERROR;
						_Cleanup();
					}
				}
				else
				{
					// Device error codes from _OpenSession are mapped to public values, and an
					// unrecognized code, or -1 for no reply, becomes UNKNOWN.
					if ((errCode == Constants.SMUFS_INVALID_PASSWORD) || (errCode==Constants.SMUFS_PASSWORD_INVALIDLEN))
					{
						m_connError=Connection_Errors.INVALID_PASSWORD;
					}
					else
					{
						if (errCode==Constants.SMUFS_SESSION_ALREADY_EXISTS)
							m_connError=Connection_Errors.SESSION_ALREADY_EXISTS;
						else
							m_connError=Connection_Errors.UNKNOWN;
					}
					
					_Cleanup();	
				}
					
								
			}
	    	catch (Exception e)
	    	{
				SmufsLog.d(TAG,"::_StartIOStreams exception = " +e.getMessage() + "\n" + getStackTraceString(e));
				m_connError=Connection_Errors.COMMUNICATION_ERROR;
				_Cleanup();
	    	}
	    	return false;
		}
	    
	    /**
	     * Starts the watchdog only if it is not already running. During an in-place reconnection
	     * the running heartbeat itself is the caller, so no second thread is started.
	     */
	    private void StartheartBeat()
	    {
	    	if (heartBeatmonitor==null)
	    		heartBeatmonitor=new HeartBeat();
	    	
	    	if (heartBeatmonitor.isAlive()==false)
	    		heartBeatmonitor.start();
	    }
	    
		/**
		 * With createNewInstance true a new singleton is built; with false the existing one is
		 * reconnected and keeps its fields. The device is looked up among bonded devices by name,
		 * an RFCOMM socket is connected, streams and the session are started, and the name,
		 * password and handler are cached only after all of that succeeds.
		 */
		private static SmufsBTDevice _initialize(String deviceName,String devicePassword,Handler deviceDisconnectionStatusCallback,boolean createNewInstance)
		{
			if(createNewInstance)
			{
				SmufsBTDevice._instance=new SmufsBTDevice();	
			}
	        _instance._btDevice = _instance.getDeviceforName(deviceName);
	        if (SmufsBTDevice._instance._btDevice==null)
	        {
	        	SmufsLog.d(_instance.TAG, "_initialize : can not find S cmufsDevice" + deviceName );
	        	m_connError=Connection_Errors.DEVICE_NOT_CONNECTED;
	        	if (createNewInstance)
	        		SmufsBTDevice._instance=null;
	        	return null;
	        }
	        
	        try
	        {
	        	// Device discovery is cancelled first, because an active discovery on the adapter
	        	// slows down or disrupts socket connections.
	        	BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
	        	{
	        		// On newer platform versions the socket is made through reflection on
	        		// createRfcommSocket with channel 1, instead of the service UUID lookup.
	        		_instance._btSocket=(BluetoothSocket)SmufsBTDevice._instance._btDevice.getClass().getMethod("createRfcommSocket",int.class).invoke(SmufsBTDevice._instance._btDevice,1);
	        	}
	        	else
	        	{
	        		_instance._btSocket = SmufsBTDevice._instance._btDevice.createRfcommSocketToServiceRecord(_instance.SMUFS_UUID);
	        	}

	            _instance._btSocket.connect();
	            // Short pause after connect before the streams are opened and the first command is
	            // sent.
	            Thread.sleep(250);
		        if (_instance._StartIOStreams(devicePassword)==false)
		        	return null;

		        _instance._deviceDisconnectionHandler=deviceDisconnectionStatusCallback;
		        _instance._deviceName=deviceName;
		        _instance._cachedPWD=devicePassword;
		        _instance.StartheartBeat();
		        _instance._isSleeping=false;
		        return _instance;
	        }
        	catch (Exception e)
        	{
        		m_connError=Connection_Errors.UNKNOWN;
				SmufsLog.d(_instance.TAG,"::_initialize exception = " +e.getMessage() + "\n" + getStackTraceString(e));
				_instance._Cleanup();
				return null;
        	}
		}
		
		/**
		 * Only devices that are already bonded are considered, and the first whose name matches
		 * devName ignoring case is returned. Returns null when Bluetooth is unavailable or nothing
		 * matches.
		 */
		private BluetoothDevice getDeviceforName(String devName)
		{
			_btadapter = BluetoothAdapter.getDefaultAdapter();
			if (_btadapter==null)
			{
				SmufsLog.d(TAG,"getDeviceforName : btadapter is null");
				return null;
			}
			
			SmufsLog.d(TAG,"getDeviceforName : getting already bonded BT devices");

			Set<BluetoothDevice> bondedDevice = _btadapter.getBondedDevices();
			for (BluetoothDevice bt : bondedDevice) 
			{
			   if (bt.getName()!=null && bt.getName().equalsIgnoreCase(devName))
			   {
				   SmufsLog.d(TAG,"getDeviceforName : Found desired bonded device," + bt.getName() + ":::" + bt.getAddress());
				   return bt;
			   }
			}
	        
			SmufsLog.d(TAG,"getDeviceforName : can not find desired boned device : "+devName);
	        return null;
		}

			/**
			 * Opens a session with session ID 0 and the password hash. Returns SMUFS_ERROR_SUCCESS
			 * and stores the new ID, the device's error code from data[0], or -1 for no reply or
			 * an unexpected packet.
			 */
			private int _OpenSession(String devicePassword)
			{
				 byte packetSeq=0;
				 Packet p;
				 try
				 {
					 byte[] hdata=getPasswordHash(devicePassword);
					 
				     if (sendData(Packet.CreatePacket(Constants.SMUFS_OPENSESSION,0,hdata))==false)
				    	 return -1;
				       
				     packetSeq=(byte) (Packet.PacketNumber - 1);//PacketNumber has already been incremented, get the sent packet's number            
				     
				     p= TryReadingResponsePacket(defaultPacketTimeout,packetSeq);
					 if (p==null)
				     {
				    		SmufsLog.d(TAG, "returning -1 in _OpenSession as failed to get response packet for SMUFS_OPENSEESION");
				     		return -1;
				     }
					 
					 // An error packet means the session was refused, so any old ID is cleared.
					 if (p.command==Constants.SMUFS_ERROR_PACKET)
					 {
						//can be errcode
						_sessionID=0;
						return p.data[0];
					}
					if (p.command != Constants.SMUFS_OPENSESSION_RESPONSE )
					{
						return -1;
					}
					 	 
				 	 // The ID is read little-endian from data[0..3]. For example, bytes 0x78,
				 	 // 0x56, 0x34, 0x12 give 0x12345678.
				 	 _sessionID=( (p.data[3]&0xFF)<<24)+((p.data[2]&0xFF)<<16)+((p.data[1]&0xFF)<<8)+(p.data[0]&0xFF);
				 	 return Constants.SMUFS_ERROR_SUCCESS;	    	
				 } 
				 catch(Exception e)
				 {
					 SmufsLog.d(TAG, e.getMessage() + "\n" + e.getStackTrace().toString());
				 }
				 return -1;
			}

		   /**
		    * Returns the 16-byte MD5 of the password's UTF-8 bytes, or null for a null or empty
		    * password, in which case the packet carries no data.
		    */
		   private byte[] getPasswordHash(String devicePassword)
		   	{
		   		byte[] hdata=null;
		   		
		   		try
		   		{
		   			if (devicePassword==null)
		   				hdata=null;
		   			else
		   			{
		   				if (devicePassword.length() > 0)
		   				{
		   				    MessageDigest md5 = null;

		   					md5 = MessageDigest.getInstance("MD5");
		   					hdata=md5.digest(devicePassword.getBytes("UTF-8"));
		   				}
		   			}
		   		}
		   		catch (Exception e)
		   		{
		   			SmufsLog.d( TAG +":: getPasswordHash ", e.getMessage() + "\n" + e.getStackTrace().toString() );
		   			return null;
		   		}
		   		return hdata;
		   	}
		   
			/**
			 * Requests the property block and copies its first PROPERTY_BLOCK_SIZE bytes into the
			 * cache. It does not check the command or length; callers do that.
			 */
			private Packet _LoadPropertyBlock()
			{
				byte packetSeq=0;
				Packet p;
				try
				{
				     if (sendData(Packet.CreatePacket(Constants.SMUFS_GET_DEVICE_PROPERTIES, _sessionID, null))==false)				    	  
				    	 return null;
				     
				     packetSeq=(byte) (Packet.PacketNumber - 1);//PacketNumber has already been incremented, get the sent packet's number            
				     
				     p= TryReadingResponsePacket(defaultPacketTimeout,packetSeq);
				     if (p==null)
				     {
				    		SmufsLog.d(TAG, "returning null in _LoadPropertyBlock as failed to get response packet for SMUFS_GET_DEVICE_PROPERTIES");
				     		return null;
				     }

				     if (p!=null)
				     {
				    	 	System.arraycopy(p.data, 0, _gp_propertyblockData, 0, Constants.PROPERTY_BLOCK_SIZE);
				     }		    
				 	
				 	 return p;
				 }
				 catch(Exception e)
				 {
					 SmufsLog.d(TAG,"::_LoadPropertyBlock exception = " +e.getMessage() + "\n" + getStackTraceString(e));
				 }
				 return null;
			}
			
		   /**
		    * Sends the given block with the set-properties command. It returns true only for a
		    * success error packet of the expected length.
		    */
		   boolean _SavePropertyBlock(byte[] pBlockData)
		   {
			   	byte packetSeq=0;
				Packet p;
			   try
			   {
			     if (sendData(Packet.CreatePacket(Constants.SMUFS_SET_DEVICE_PROPERTIES, _sessionID, pBlockData))==false)				    	  
			    	 return false;
               
               packetSeq=(byte) (Packet.PacketNumber - 1);//PacketNumber has already been incremented, get the sent packet's number            
               
               p= TryReadingResponsePacket(defaultPacketTimeout,packetSeq);
               if (p==null)
            	   return false;
			     
               if (p.command==Constants.SMUFS_ERROR_PACKET && p.totalLength==Constants.SMUFS_ERRORPACKET_DATA_LEN && p.data[0]==Constants.SMUFS_ERROR_SUCCESS)
				 	return true;
			 }
			 catch(Exception e)
			 {
				 SmufsLog.d(TAG,"::_SavePropertyBlock exception = " +e.getMessage() + "\n" + getStackTraceString(e));
			 }
			 
			 return false;		   
		   }
		   
		   /**
		    * Builds a new FingerImage with the given status. A pending cancel overrides it with
		    * USER_CANCELED_CAPTURE and zero counts. In async mode it also queues the progress
		    * message, which can block when 10 messages are waiting. Returns null only if queuing
		    * throws.
		    */
		   private FingerImage _CallbackIfRequired(boolean async,FingerImage.ImageCaptureStatus status,int receivedBytes, int totalBytes)
		   {
			   FingerImage fi= new FingerImage();
			   fi.capture_Status=status;
			   try
			   {
				   if (cancelScanRequested)
				   {
					   fi.capture_Status=FingerImage.ImageCaptureStatus.USER_CANCELED_CAPTURE;
					   receivedBytes=0;
					   totalBytes=0;
				   }
				   						 
					 if (async)
						 callbackMessageArray.put(FillMessage(fi, receivedBytes, totalBytes));
					 
				     SmufsLog.d(TAG,"_CallbackIfRequired : returning fi with " + fi.capture_Status.toString());
					 return fi;
			   }
			   catch(Exception e)
			   {
				   SmufsLog.d(TAG,"::_CallbackIfRequired exception = " +e.getMessage() + "\n" + getStackTraceString(e));
			   }
			   
			   return null;
		   }
		   
		   
		   /**
		    * Runs one grab: it sends the grab command and waits for an error packet whose code
		    * says scanning has started, then reads four data packets with consecutive sequence
		    * numbers and joins them into the WSQ image. The cancel flag is checked after every
		    * wait. Each stage reports progress through _CallbackIfRequired.
		    */
		   private FingerImage CaptureSingleScan(boolean async)
		   {
			   FingerImage fi= new FingerImage();
			   // A 30 KiB buffer for the joined image data.
			   DataBuffer wsqimage=new DataBuffer(30*1024);
			   byte packetSeq=0;
			   Packet p;
			   isCapturing=true;
			   // Each scan locks the instance, so in async mode the heartbeat can ping between
			   // scans but not during one.
			   synchronized (SmufsBTDevice._instance)
			   {
				   try
				   {
		    			 if (cancelScanRequested)
		    			 {
		    				 return _CallbackIfRequired(async, FingerImage.ImageCaptureStatus.USER_CANCELED_CAPTURE,0,0);
		    			 }
		    			 
					     fi.capture_Status=FingerImage.ImageCaptureStatus.ERROR_UNKNOWN;
				    			 
					     if (sendData(Packet.CreatePacket(Constants.SMUFS_GRABIMAGE, 
				    			 _sessionID, null))==false)
					     {				    	  
						     return fi;
					     }
					       
					     packetSeq=(byte) (Packet.PacketNumber - 1);//PacketNumber has already been incremented, get the sent packet's number            
					     
					     // The first reply gets up to 2 s with 200 ms polls, since the device may
					     // wait for a finger before answering.
					     p=TryReadingResponsePacket(2*1000,200,packetSeq);                    
					     
				    	 if (cancelScanRequested)
				    	 {
				    		 return _CallbackIfRequired(async, FingerImage.ImageCaptureStatus.USER_CANCELED_CAPTURE,0,0);
				    	 }
				    	 
				    	 if (p==null)
				    	 {
				    		 return _CallbackIfRequired(async, FingerImage.ImageCaptureStatus.ERROR_UNKNOWN,0,0);
				    	 }

				    	 // Device status codes are compared with the enum's wire values, so each
				    	 // error packet maps directly to the matching capture status.
				    	 if ((p.command == Constants.SMUFS_ERROR_PACKET) && (p.totalLength== Constants.SMUFS_ERRORPACKET_DATA_LEN) && (p.data[0] == FingerImage.ImageCaptureStatus.FINGER_NOT_ON_SENSOR.GetValue()))
				    	 {
				    		return _CallbackIfRequired(async, FingerImage.ImageCaptureStatus.FINGER_NOT_ON_SENSOR,0,0);
				    	 }
				    	 
				    	 if ((p.command == Constants.SMUFS_ERROR_PACKET) && (p.totalLength== Constants.SMUFS_ERRORPACKET_DATA_LEN) && (p.data[0] == FingerImage.ImageCaptureStatus.SENSOR_NO_POWER.GetValue()))
				    	 {
				    		return _CallbackIfRequired(async, FingerImage.ImageCaptureStatus.SENSOR_NO_POWER,0,0);
				    	 }
				    	 
				    	 if ((p.command == Constants.SMUFS_ERROR_PACKET) && (p.totalLength== Constants.SMUFS_ERRORPACKET_DATA_LEN) && (p.data[0] == FingerImage.ImageCaptureStatus.GRABIMAGE_FAILED.GetValue()))
				    	 {
				    		return _CallbackIfRequired(async, FingerImage.ImageCaptureStatus.GRABIMAGE_FAILED,0,0);
				    	 }
				    	 
				    	 // Only the scanning-started code is accepted to go on; any other reply
				    	 // ends this scan as ERROR_UNKNOWN.
				    	 if (	 (p.command != Constants.SMUFS_ERROR_PACKET) || (p.totalLength != Constants.SMUFS_ERRORPACKET_DATA_LEN) || (p.data[0] != Constants.SMUFS_GRABIMAGE_RESPONSE_FD)  )
				    		 return _CallbackIfRequired(async, FingerImage.ImageCaptureStatus.ERROR_UNKNOWN,0,0);
				    		 
			    		//we are here means its a response packet and image scaning is going on
			    		_CallbackIfRequired(async, FingerImage.ImageCaptureStatus.COMPRESSING_WSQ,0,0);
			    		fi.capture_Status=FingerImage.ImageCaptureStatus.CAPTURING_ASYNC;
			    				
				    				
			    		// Image packets follow without further commands, each with the next
			    		// sequence number. The buffer is not cleared between them, because
			    		// sendData is not called again.
			    		packetSeq++;
			    		Packet p1=TryReadingResponsePacket(2*1000,100,packetSeq);                    
			    		if (cancelScanRequested)
			    		{
			    			return _CallbackIfRequired(async, FingerImage.ImageCaptureStatus.USER_CANCELED_CAPTURE,0,0);
			    		}
			    		
			    		
				    	if (p1==null)
				    	{
				    		SmufsLog.d(TAG,"TrySyncScan : failed to read or timedout in reading packet1 ...");
				    		return _CallbackIfRequired(async, FingerImage.ImageCaptureStatus.ERROR_UNKNOWN,0,0);
				    	}
				    	
			    		wsqimage.put(p1.data,p1.realDataLen);
			    		// The expected total used for progress is fixed at 2 KiB plus 23 KiB,
			    		// which is 25600 bytes, until the real length is known.
			    		_CallbackIfRequired(async, FingerImage.ImageCaptureStatus.CAPTURING_ASYNC,p1.realDataLen,(2*1024)+(23*1024));
				    			
			    		packetSeq++;
			    		Packet p2=TryReadingResponsePacket(1000,50,packetSeq);                    
			    		if (cancelScanRequested)
			    		{
			    			return _CallbackIfRequired(async, FingerImage.ImageCaptureStatus.USER_CANCELED_CAPTURE,0,0);
			    		}
			    		
			    		if (p2==null)
			    		{
			    			SmufsLog.d(TAG,"TrySyncScan : failed to read or timedout in reading packet2 ...");
			    			return _CallbackIfRequired(async, FingerImage.ImageCaptureStatus.ERROR_UNKNOWN,0,0);
			    		}
			
			    		wsqimage.put(p2.data,p2.realDataLen);
			    		_CallbackIfRequired(async, FingerImage.ImageCaptureStatus.CAPTURING_ASYNC,p1.realDataLen + p2.realDataLen,(2*1024)+(23*1024));
			    			
			    		packetSeq++;
			    		Packet p3=TryReadingResponsePacket(2*1000,50,packetSeq);                    
			    		if (cancelScanRequested)
			    		{
			    			return _CallbackIfRequired(async, FingerImage.ImageCaptureStatus.USER_CANCELED_CAPTURE,0,0);
			    		}
			    		
			    		if (p3==null)
			    		{
			    			SmufsLog.d(TAG,"TrySyncScan : failed to read or timedout in reading packet3 ...");
			    			return _CallbackIfRequired(async, FingerImage.ImageCaptureStatus.ERROR_UNKNOWN,0,0);
			    		}

					    wsqimage.put(p3.data, p3.realDataLen);
					    _CallbackIfRequired(async, FingerImage.ImageCaptureStatus.CAPTURING_ASYNC,p1.realDataLen + p2.realDataLen +p3.realDataLen,(2*1024)+(23*1024));

					    
					    packetSeq++;
					    Packet p4=TryReadingResponsePacket(2*1000,50,packetSeq);                    
					    if (cancelScanRequested)
					    {
					    	return _CallbackIfRequired(async, FingerImage.ImageCaptureStatus.USER_CANCELED_CAPTURE,0,0);
					    }
					    
					    if (p4==null)
					    {
					    	SmufsLog.d(TAG,"TrySyncScan : failed to read or timedout in reading packet4 ...");
					    	return _CallbackIfRequired(async, FingerImage.ImageCaptureStatus.ERROR_UNKNOWN,0,0);
					    }
					    
					    wsqimage.put(p4.data, p4.realDataLen);
					    
					    // The real image length is the sum of the four packets' data lengths. The
					    // final progress message reports it as both received and total.
					    int realWSQLen=p1.realDataLen + p2.realDataLen + p3.realDataLen+p4.realDataLen;
					    if (cancelScanRequested)
					    {
					    	return _CallbackIfRequired(async, FingerImage.ImageCaptureStatus.USER_CANCELED_CAPTURE,0,0);
					    }

					    _CallbackIfRequired(async, FingerImage.ImageCaptureStatus.CAPTURING_ASYNC,realWSQLen,realWSQLen);
			    			
			    		SmufsLog.d(TAG,"TrySyncScan :  image captured ...");
			    		// Only the first realWSQLen bytes of the joined buffer form the image.
			    		fi.putWSQImage(wsqimage.get(realWSQLen),0,realWSQLen);
			    		fi.capture_Status=FingerImage.ImageCaptureStatus.IMAGE_CAPTURED;
			    		if (cancelScanRequested)
			    		{
			    			return _CallbackIfRequired(async, FingerImage.ImageCaptureStatus.USER_CANCELED_CAPTURE,0,0);
			    		}
				        
			    		// In async mode the finished image is queued for the Handler, and the
			    		// caller gets the same object back.
			    		if (async)
			    			callbackMessageArray.put(FillMessage(fi,realWSQLen,realWSQLen));
					      
			    		return fi;
			    		
					} 
					 catch (Exception e)
					 {
						 SmufsLog.d(TAG, "TrySyncScan : in exception ,  " + e.getMessage()+ "\n"+ getStackTraceString(e));
					 }
					 return fi;
			   }
		   }

}
