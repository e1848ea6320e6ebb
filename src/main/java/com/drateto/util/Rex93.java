/*
 * Wraps the Base93 natives with input checks and gives a main that benchmarks them. Encoding is
 * attempted only for non-empty all-ASCII-digit strings; other input passes through unchanged.
 * Decoding keeps a native result only when it is all digits and otherwise hands back the input.
 * Main first starts 100 threads that encode in a loop and bump the shared count, then prints count
 * every ten seconds for as long as run stays true. The timed samples after that loop print each
 * result with its elapsed nanoseconds.
 */
package com.drateto.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Rex93 {
	static{
		// Sets the native cache size to 0 as soon as the class is loaded, before any wrapper is
		// called.
		Base93.setCacheSize(0);
	}				
	static long count = 0;
	static boolean run = true;
	/**
	 * Matches only ASCII digits, including the empty string. isNumeric1 compiles it again on every
	 * call.
	 */
	static Pattern pattern = Pattern.compile("[0-9]*");
	public static void main(String[] args) {
		Base93.setCacheSize(0);
		for (int i= 0; i< 100 ; i++) {
		  Thread th = new Thread() {
		      @Override
		      public void run() {
		    	  // Read once per thread, so each thread encodes the same digit string on every
		    	  // pass.
		    	  long ct = System.nanoTime();
		          while (run) {		    	  
						Rex93.getEncodeNumber(String.valueOf(ct));
		            count++;
		          }
		      }
		    };
		    th.start();
		}
		while (run) {
		    try {
		      Thread.sleep(10000);
		    } catch (InterruptedException e) {
		      e.printStackTrace();
		    }
		    System.out.println(count);
		  }
    		
    		String result = "",decode="";
    		long ct = 0;

    		result = getDecodeNumber("7ua");
    		System.out.println("Native===="+result);
	        	
	        	
    		ct = System.nanoTime();
			// A timed encode of an all-digit input, which goes to the native encoder.
			result = getEncodeNumber("930");
			ct = System.nanoTime() - ct ;
			System.out.println("en:" +result+" "+ct);
			
	        ct = System.nanoTime();
			// "aaaa" is not numeric, so this returns "aaaa" unchanged, and the decode calls below
			// receive "aaaa".
			result = getEncodeNumber("aaaa");
			ct = System.nanoTime() - ct ;
			System.out.println("en1:" +result+" "+ct);
			ct = System.nanoTime();			
			decode = getDecodeNumber(result);
			ct = System.nanoTime() - ct ;
			System.out.println("de:" +decode+" "+ct);

			ct = System.nanoTime();			
			decode = getDecodeNumber(result);
			ct = System.nanoTime() - ct ;
			System.out.println("de1:" +decode+" "+ct);

			

			ct = System.nanoTime();	
			// Repeats the same input to compare timings across calls.
			result = getEncodeNumber("222331");
			ct = System.nanoTime() - ct ;
			System.out.println("ha:" +result+" "+ct);
			ct = System.nanoTime();	
			result = getEncodeNumber("222331");
			ct = System.nanoTime() - ct ;
			System.out.println("ha:" +result+" "+ct);
			ct = System.nanoTime();	
			result = getEncodeNumber("222331");
			ct = System.nanoTime() - ct ;
			System.out.println("ha:" +result+" "+ct);
			ct = System.nanoTime();	
			result = getEncodeNumber("222331");
			ct = System.nanoTime() - ct ;
			System.out.println("ha:" +result+" "+ct);
			
			
			ct = System.nanoTime();	
			// The trailing letter fails isNumeric2, so "4330a" is returned as is without a native
			// call.
			result = getEncodeNumber("4330a");
			ct = System.nanoTime() - ct ;
			System.out.println("ha:" +result+" "+ct);
			ct = System.nanoTime();	
			result = getEncodeNumber("24330ccc");
			ct = System.nanoTime() - ct ;
			System.out.println("ha:" +result+" "+ct);
			ct = System.nanoTime();	
			result = getEncodeNumber("3333");
			ct = System.nanoTime() - ct ;
			System.out.println("ha:" +result+" "+ct);

			
			
			
			ct = System.nanoTime();	
			result = getEncodeNumber("222331");
			ct = System.nanoTime() - ct ;
			System.out.println("ha:" +result+" "+ct);
	
			ct = System.nanoTime();	
			result = getEncodeNumber("222331");
			ct = System.nanoTime() - ct ;
			System.out.println("ha:" +result+" "+ct);
			ct = System.nanoTime();	
			result = getEncodeNumber("222331");
			ct = System.nanoTime() - ct ;
			System.out.println("ha:" +result+" "+ct);
    }
	
	
	/**
	 * Calls the same non-cache native as getEncodeNumber, so both methods give the same result for
	 * the same input.
	 */
	public static String getEncodeNumberByCache(String num) {
		if(isNumeric2(num)){			
			String result = Base93.getEncodeNumber(num);	
			if (result == null) {				
				System.out.println("Bad0 EncodeNumber Number : "+num);
				return null;
			}
			// An empty native result is treated as a failure, the same as null.
			if (result.equals("")) {				
				System.out.println("Bad1 EncodeNumber Number : "+num);
				return null;
			}
			return result;
		}
		else{
			return num;
		}
	}
	
	public static String getEncodeNumber(String num) {
		if(isNumeric2(num)){			
			String result = Base93.getEncodeNumber(num);	
			if (result == null) {				
				System.out.println("Bad0 EncodeNumber Number : "+num);
				return null;
			}
			if (result.equals("")) {				
				System.out.println("Bad1 EncodeNumber Number : "+num);
				return null;
			}
			return result;
		}
		else{
			return num;
		}
	}	
	
	/**
	 * Like getDecodeNumber, it calls the non-cache native decoder.
	 */
	public static String getDecodeNumberByCache(String num ){
		String result = Base93.getDecodeNumber(num);	
		if (result == null) {
			System.out.println("Bad Base87 Number : "+ num);
			return null;
		}
			// If the decoded text is not all digits, the encoded input is returned instead.
			// Callers then get their own string back.
			if(isNumeric2(result))			
				return result;
			else
				return num;
	}
	
	public static String getDecodeNumber(String num ){
		String result = Base93.getDecodeNumber(num);	
		if (result == null) {
			System.out.println("Bad Base87 Number : "+ num);
			return null;
		}
			if(isNumeric2(result))			
				return result;
			else
				return num;
	}
	
	public static long getDecodeLongByCache(String num ){		
		String result = Base93.getDecodeNumberByCache(num);	
		// If the cached decode is not all digits, the input itself is parsed. Long.parseLong
		// throws NumberFormatException when that input is not a valid long.
		if(isNumeric2(result)){					
			return Long.parseLong(result);
		}		
		else{
			return Long.parseLong(num);
		}
	}
	
	public static long getDecodeLong(String num ){		
		String result = Base93.getDecodeNumber(num);	
		if(isNumeric2(result)){					
			return Long.parseLong(result);
		}		
		else{
			return Long.parseLong(num);
		}
	}
	
	////////////////////////////////////////
	//判斷是否為數字
	public  static boolean isNumeric0(String str){ 
		// Character.isDigit also accepts non-ASCII digits, and an empty string returns true
		// because the loop never runs.
		for (int i = str.length();--i>=0; ) {  
	     if (!Character.isDigit(str.charAt(i))) {  
	         return false;  
	     }  
	 } 
	 return true;  
	}
	
	public  static boolean isNumeric1(String str){
		pattern = Pattern.compile("[0-9]*");		
		Matcher isNum = pattern.matcher(str);
		return isNum.matches();
	}

	public  static boolean isNumeric2(String str){
		// An empty string is rejected here, unlike isNumeric0, 1 and 3.
		if(str.length() == 0)
			return false ;
		 for (int i = str.length();--i >= 0; ) {
			 int chr=str.charAt(i);
			 // 48 to 57 are the codes of '0' to '9', so "12a" fails when it reaches 'a'.
			 if (chr<48 || chr>57)
		         return false;
		 }
		 return true;
	}
	
	public  static boolean isNumeric3(String str){
		return str.matches("\\d*");  //這裡留意用了兩次\\，第一次的\是為第二次的\起轉義作用
	}

	public  static boolean isNumeric4(String str){
        try{
            // Accepts a leading sign, so "-5" counts as numeric, and rejects values beyond the
            // long range, such as a 20-digit string.
            Long.parseLong(str);
        }catch(Exception e){
            return false;//異常 說明包含非數字。
        }
        return true; //正常轉換 說明是一個數字。
    }
	////////////////////////////////////////
}
