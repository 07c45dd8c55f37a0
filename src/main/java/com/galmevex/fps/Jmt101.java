/*
 * Wraps a native fingerprint library, loaded once when the class is initialized, and exposes each
 * private native function through a public method. Each public method passes its arguments on and
 * returns the native result unchanged. Two optional Java listeners are reached through C_cb and
 * Mod_cb. The first is set by the constructor and the second by SetModCallback. C_cb and Mod_cb
 * catch Exceptions from the listeners and return fixed defaults when no listener is present.
 * Minutiae byte buffers with explicit sizes carry template data, and single-element int arrays
 * carry sizes back beside the int status.
 */
package com.galmevex.fps;

public class Jmt101 {
	
	/**
	 *  callback_advice
	 */
	public static final int QUALITY_ADVICE_NONE = 0;
    public static final int QUALITY_ADVICE_HIDE = 1;
    public static final int QUALITY_ADVICE_MOVEUP = 2;
    public static final int QUALITY_ADVICE_MOVEDOWN = 3;
    public static final int QUALITY_ADVICE_MOVERIGHT = 4;
    public static final int QUALITY_ADVICE_MOVELEFT = 5;
    public static final int QUALITY_ADVICE_TURNRIGHT = 6;
    public static final int QUALITY_ADVICE_TURNLEFT = 7;
    public static final int QUALITY_ADVICE_POORQUALITY = 8;
    public static final int QUALITY_ADVICE_PLACEFINGER = 9;
    public static final int QUALITY_ADVICE_REMOVE = 10;
    public static final int QUALITY_ADVICE_CLEANSENSOR = 11;
    public static final int QUALITY_ADVICE_DRYSKIN = 12;
    public static final int QUALITY_ADVICE_WETSKIN = 13;
    public static final int QUALITY_ADVICE_SWIPEFINGER = 14;
    public static final int QUALITY_ADVICE_SWIPETOOFAST = 15;
    public static final int QUALITY_ADVICE_SWIPETOOSLOW = 16;
    public static final int QUALITY_ADVICE_PRESENTSMARTCARD = 17;
    public static final int QUALITY_ADVICE_WAIT = 18;
    public static final int QUALITY_ADVICE_FATALERROR = 19;
    public static final int QUALITY_ADVICE_SWIPETOOSKEWED = 20;
    public static final int QUALITY_ADVICE_SWIPEDIRECTION = 21;
    public static final int QUALITY_ADVICE_SWIPETIPPART = 22;
    public static final int QUALITY_ADVICE_GOODIMAGE = 23;
    public static final int QUALITY_ADVICE_WAKEUP = 24;
    public static final int QUALITY_ADVICE_FINGERCHANGED = 25;
    public static final int QUALITY_ADVICE_TRYLATER = 26;
    public static final int QUALITY_ADVICE_ENROLLFINGERS = 27;
    public static final int QUALITY_ADVICE_PROCESSINGIMAGE = 28;
    public static final int QUALITY_ADVICE_SWIPETOOSHORT = 29;
    public static final int QUALITY_ADVICE_MERGEERROR = 30;
    
    /*
     * Priority levels
     */
    public static final int LOWEST = 1;
	public static final int LOWER = 2;
	public static final int LOW = 3;
	public static final int BELOW_NORMAL = 4;
	public static final int NORMAL = 5;
	public static final int ABOVE_NORMAL = 6;
	public static final int HIGH = 7;
	public static final int HIGHER = 8;
	public static final int HIGHEST = 9;
	
	public static final int	FINGER_WIDTH	= 128;	/// Fingerprint image width
	public static final int	FINGER_HEIGHT	= 128;  /// Fingerprint image height
	/**
	 * Rounds the pixel count up to a multiple of 8: (128*128 + 7) / 8 * 8 = 16391 / 8 * 8 = 2048 *
	 * 8 = 16384, so for 128x128 it equals the plain product.
	 */
	public static final int FINGER_SIZE     = (((FINGER_HEIGHT) * (FINGER_WIDTH) + 7) / 8 * 8); /// Fingerprint image size

	public static final int	TEMPLATE_SIZE	= 1034;		/// Size of fingerprint template
    
    /*
     * Error code definition
     */
    public static final int E_OK = 0;
    public static final int E_FALSE = 1;
    public static final int E_CANCELLED = 2;
    public static final int E_READER = 3;
    public static final int E_NOMATCH = 4;
    public static final int E_POINTER = 5;
    public static final int E_LIBRARY = 6;
    public static final int E_NODEVICE = 7;
    public static final int E_OUTOFMEMORY = 8;
    public static final int E_TIMEOUT = 9;
    public static final int E_INVALIDARG = 10;
    public static final int E_SIZE = 11;
    public static final int E_CLASSNAME = 12;
    public static final int E_CLASS = 13;
    public static final int E_CLASSREF = 14;
    public static final int E_OBJECTREF = 15;
    public static final int E_METHODREF = 16;
	public static final int E_POOR_IMG = 17;
    
    static {
		try {
			System.loadLibrary("jni_jmtfps");
		} catch (Throwable t) {
			System.err.println("Unable to load jni_jmtfps: " + t);
		}
	}
    
	/**
	 * Leaves the enroll listener null, so C_cb returns -1 for every event on an instance built
	 * this way.
	 */
	public Jmt101() {
    }
    
    /**
     * Private natives; every public wrapper below calls exactly one of these without checking or
     * altering arguments.
     */
    private native int fp_OpenLibrary(String accessCode);
    private native int fp_CloseLibrary();
    private static native int fp_OpenReader();
	private static native int fp_CloseReader();
    private native int fp_SetListener(Object listener, String methodName);
    private native int fp_GetEnrollPhaseCount();
    private native int fp_GetFinger(byte [] minutiae, int [] minutiaeSize);
    private native int fp_EnrollFinger(byte []prevMinutiae, int prevMinutiaeSize, byte []minutiae, int [] minutiaeSize);
	private native int fp_MatchFinger(byte []userMinutiae, int userMinutiaeSize,byte []recordMinutiae, int recordMinutiaeSize);
	private static native int fp_SetCalibration(boolean onoff);
	private native int fp_SetConfig();
	private native int fp_GetSecLevelRange(int [] secLevelRange);
	private native int fp_GetSecurityLevel();
	private native int fp_SetSecurityLevel(int level);
	private native int fp_GetVendorCode();
	private native int fp_GetReaderType();
	private native boolean fp_IsDeviceConnected();
	private native int fp_SetDVREnable();
	private native int fp_Getimage();
	private native int fp_SetFingerReadyMS(int readyMs);
	private native int fp_SetCaptureMode(int captureMode, int arg1, int arg2);
	private native String fp_GetSDKVersion();
	
	private native int fp_EnrollPiece(int timeout_ms, byte []pMinutiae, int [] iMinutiaeSize);
	private native int fp_EnrollPiece2(int timeout_ms, byte []pMinutiae, int [] iMinutiaeSize);
	private native int fp_SetAbort();
	private native int fp_SetModCallback(boolean enable);
	
	/**
	 * Listener used by C_cb; only the one-argument constructor assigns it.
	 */
	private jmtcallback mjc;
	public  Jmt101(jmtcallback jc) 
	{
		mjc = jc;
    }
	
	/**
	 * Listener used by Mod_cb; null until SetModCallback is called.
	 */
	private jmt_module_callback mjmc;
	/**
	 * Stores the listener before switching the native module callback on, and ignores the native
	 * status. A null listener still enables the native callback, and Mod_cb then returns true.
	 */
	public void SetModCallback(jmt_module_callback jmc)
	{
		mjmc = jmc;
		fp_SetModCallback(true);
	}
	
	
	public int OpenLibrary(String inAccesscode)
	{ 
		return fp_OpenLibrary(inAccesscode);
	}
	
	public int CloseLibrary() 
	{
		return fp_CloseLibrary();
    }
	
	/**
	 * Static, like CloseReader and SetCalibration, so the reader can be opened and closed without
	 * a Jmt101 instance.
	 */
	public static int OpenReader()
	{
		return fp_OpenReader();
	}
	
	public static int CloseReader()
	{
		return fp_CloseReader();
	}
	
    public int GetEnrollPhaseCount()
    {
    	return fp_GetEnrollPhaseCount();
    }
    
    /**
     * The size is passed as an int array because a plain int parameter is copied by value, so only
     * an array lets a length come back alongside the int status.
     */
    public int GetFinger(byte [] pMinutiae,
			 int [] iMinutiaeSize)
    {
    	return fp_GetFinger(pMinutiae, iMinutiaeSize);
    }
    
    /**
     * The previous minutiae travel with an explicit size instead of relying on the array length,
     * so the buffer can be larger than the valid data.
     */
    public int EnrollFinger(byte []pPrevMinutiae,
				int iPrevMinutiaeSize,
				byte []pMinutiae,
				int [] iMinutiaeSize)
    {
    	return fp_EnrollFinger(pPrevMinutiae, iPrevMinutiaeSize, pMinutiae, iMinutiaeSize);
    }
    
    /**
     * Both minutiae sets come with their own sizes; the int result is the native return value,
     * passed back as is.
     */
    public int MatchFinger(byte []pUserMinutiae,
			   int iUserMinutiaeSize,
			   byte []pRecordMinutiae,
			   int iRecordMinutiaeSize)
    {
    	return fp_MatchFinger(pUserMinutiae, iUserMinutiaeSize, pRecordMinutiae, iRecordMinutiaeSize);
    }
    
    public static int SetCalibration(boolean onoff)
    {
    	return fp_SetCalibration(onoff);
    }
    
    public int SetConfig()
    {
    	return fp_SetConfig();
    }
    
    public int GetSecLevelRange(int [] iSecLevelRange)
    {
    	return fp_GetSecLevelRange(iSecLevelRange);
    }
    
    public int GetSecurityLevel()
    {
    	return fp_GetSecurityLevel();
    }
    
    public int SetSecurityLevel(int iLevel)
    {
    	return fp_SetSecurityLevel(iLevel);
    }
    
    public int GetVendorCode()
    {
    	return fp_GetVendorCode();
    }
    
    public int GetReaderType()
    {
    	return fp_GetReaderType();
    }
    
    public boolean IsDeviceConnected()
    {
    	return fp_IsDeviceConnected();
    }
    
    public int SetDVREnable()
    {
    	return fp_SetDVREnable();
    }
    
    public int Getimage()
    {
    	return fp_Getimage();
    }
    
    /**
     * Unlike the other wrappers, this one discards the native return code.
     */
    public void SetAbort()
    {
    	fp_SetAbort();
    }
    
    public String GetSDKVersion()
    {
    	return fp_GetSDKVersion();
    }
    
    /**
     * press_timeout_ms is handed straight to the native call as its timeout; the output arrays
     * follow the same convention as GetFinger.
     */
    public int EnrollPiece(int press_timeout_ms, byte []pMinutiae, int [] iMinutiaeSize)
    {
    	return fp_EnrollPiece(press_timeout_ms, pMinutiae, iMinutiaeSize);
    	
    }
   
    /**
     * Forwards an event to the constructor's listener and returns its answer. It returns -1 when
     * no listener was given or when the listener throws an Exception, which is printed and
     * swallowed. Errors are not caught and still propagate.
     */
    public int C_cb(int event) {
		int ret = -1;
		if (null != mjc) {
			try {
				ret = mjc.callback(event);
			} catch (Exception ex) {
				System.out.println("Enroll CALLBACK something wrong ");
			}
		}
		return ret;
	}
    
    /**
     * Returns true when no listener is set, and also when the listener throws an Exception,
     * because ret keeps its initial value and the exception is only printed.
     */
    public boolean Mod_cb(byte[] pfpimage, int ifpwidth, int ifpheight, int iadvice)
    {
    	boolean ret = true;
		if (null != mjmc) {
			try {
				ret = mjmc.module_callback(pfpimage, ifpwidth, ifpheight, iadvice);
			} catch (Exception ex) {
				System.out.println("Module CALLBACK something wrong ");
			}
		}
    	return ret;
    }
    
    /**
     * Takes the same arguments as EnrollPiece but calls the second native enroll entry point,
     * fp_EnrollPiece2.
     */
    public int test_enroll_callback(int pt_ms, byte[] pMinutiae, int[] iMinutiaeSize)
    {
    	return fp_EnrollPiece2(pt_ms, pMinutiae, iMinutiaeSize);
    }
 }
