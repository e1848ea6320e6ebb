/*
 * Loads the native library Base93 and exposes its encoding and decoding of number strings; all
 * real work happens in native code. String methods are native themselves, while each byte-array
 * method forwards to a private native twin. Cache variants form a separate path beside the plain
 * tables.
 */
package com.drateto.util;

public class Base93 {
	public Base93(){
		
	}
	
	static{
		// Runs once at class initialization; if the library cannot be found, loading throws
		// UnsatisfiedLinkError and no method here can be called.
		System.loadLibrary("Base93");
	}

	/**
	 * 比對編碼表
	 * @param str
	 * @return
	 */
	public native static String getEncodeNumber(String str);
	

	private native static byte[] getEncodeNumberByteArray(byte[]str);
	/**
	 * The private native has its own name, so this byte-array overload can share the public name
	 * with the String version.
	 */
	public static byte[] getEncodeNumber(byte[] str){
		return getEncodeNumberByteArray(str);
	}

	/**
	 * 比對解碼表
	 * @param str
	 * @return
	 */
	public native static String getDecodeNumber(String str);

	private native static byte[] getDecodeNumberByteArray(byte[] str);
	public static byte[] getDecodeNumber(byte[] str) {
		return getDecodeNumberByteArray(str);
	}

	/**
	 * 使用Buffer編碼表前設定Buffer多大
	 * @param cache
	 */
	public native static void setCacheSize(int cache);

	/**
	 * 比對Buffer表
	 * @param str
	 * @return
	 */
	public native static String getEncodeNumberByCache(String str);

	private native static byte[] getEncodeNumberByCacheByteArray(byte[] str);
	public static byte[] getEncodeNumberByCache(byte[] str){
		return getEncodeNumberByCacheByteArray(str);
	}

	/**
	 * 比對Buffer表解碼
	 * @param str
	 * @return
	 */
	public native static String getDecodeNumberByCache(String str);
	
	private native static byte[] getDecodeNumberByCacheByteArray(byte[] str);
	public static byte[] getDecodeNumberByCache(byte[] str) {
		return getDecodeNumberByCacheByteArray(str);
	}

}
