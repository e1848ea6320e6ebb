/*
 * Shows a small Swing window with a log area and stress-tests round trips through the Base93
 * natives. Each test method sets count to 0 or leaves it as is, starts worker threads and then
 * polls, printing count every second while run is true. Each worker encodes a digit string,
 * decodes the result and compares it with the source; a match adds to the shared count. On a
 * mismatch, showText writes the values to the log area. main builds the window and then blocks in
 * testByteArray.
 */
package com.drateto.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class main extends JFrame {
	/**
	 * Set once by main; log is the text area that showText appends to.
	 */
	static main frame;
	static JTextArea log; 
	static long count =0;
	/**
	 * Read by every worker loop and polling loop; no shown code changes it, so these loops run
	 * until the process ends.
	 */
	static boolean run = true;
	
	public static void test1() {
		count = 0;
	  for (int i= 0; i< 100 ; i++) {
		    Thread th = new Thread() {
		      @Override
		      public void run() {
		    	  
		          while (run) {
		    	  long ct = System.nanoTime();
			      // The cache path gets a value 123 higher, so the two paths do not encode the
			      // same number.
			      String  srcStr= String.valueOf(ct);
			    	  String srcCacheStr= String.valueOf(ct + 123);
		          
					String encodeStr = Base93.getEncodeNumber(srcStr);
					String encodeCacheStr = Base93.getEncodeNumberByCache(srcCacheStr);
					String decodeStr = Base93.getDecodeNumber(encodeStr);
					String decodeCacheStr = Base93.getDecodeNumberByCache(encodeCacheStr);

					if (!srcStr.equals(decodeStr) || !srcCacheStr.equals(decodeCacheStr)) {
						showText(srcStr + "," + decodeStr + "," + srcCacheStr + "," + decodeCacheStr);
							System.out.println("transform error");
							// A mismatch ends only this worker thread; the others keep running.
							break;
						} else
							count++;
		          }
		      }
		    };
		    th.start();
		    // This polling loop sits inside the for loop, so the method keeps polling after the
		    // first thread starts and starts the next thread only once run is false.
		    while (run) {
			    try {
			      Thread.sleep(1000);
			    } catch (InterruptedException e) {
			      e.printStackTrace();
			    }		    
			    System.out.println(count);
			    
		  }
	  }
	}

	
	public static void testByteArray() {
		count = 0;
		for (int i= 0; i< 100 ; i++) {
		  Thread th = new Thread() {
		      @Override
		      public void run() {
		          while (run) {
		        	  long ct = System.nanoTime();
			          // getBytes uses the platform charset, and decimal digits encode as ASCII
			          // bytes in common charsets.
			          byte[] srcStr = String.valueOf(ct).getBytes();
			    	  byte[] srcCacheStr = String.valueOf(ct + 123).getBytes();
			          
			          byte[] encodeStr = Base93.getEncodeNumber(srcStr);
			          byte[] decodeStr = Base93.getDecodeNumber(encodeStr);
		 	
			          // Arrays.equals compares contents, so a decode that returns an equal copy
			          // counts as a match.
			          if(!Arrays.equals(srcStr, decodeStr)){
			            	 showText("byteArray error,"+new String(srcStr)+","+new String(decodeStr));
			            	 System.out.println("transform error");
			            	 break;
			          }
		            	  // The cache round trip is checked only after the plain round trip has
		            	  // passed.
		            	  byte[] encodeCacheStr = Base93.getEncodeNumberByCache(srcCacheStr);
			              byte[] decodeCacheStr = Base93.getDecodeNumberByCache(encodeCacheStr);
		            	  
		            	  if(!Arrays.equals(srcCacheStr,decodeCacheStr)){
		            		  showText("byteArray cache error,"+ new String(srcCacheStr)+ ","+ new String(decodeCacheStr));
		            		  System.out.println("transform error");
		            		  break;
		            	  }
		            	  
		            	  count++;
		          }
		      }
		    };
		    th.start();
		}
		  while (run) {
		    try {
		      Thread.sleep(1000);
		    } catch (InterruptedException e) {
		      e.printStackTrace();
		    }
		      System.out.println(count);
		  }
	}
	
	
	public static void testEncode() {
		// Cache size is set to 0 before any thread uses the cache functions.
		Base93.setCacheSize(0);
		for (int i= 0; i< 100 ; i++) {
		  Thread th = new Thread() {
		      @Override
		      public void run() {
		          while (run) {
		        	  long ct = System.nanoTime();			          
			          String  num= String.valueOf(ct);
			    	  String  numCache= String.valueOf(ct + 123);
			          String encoded = Base93.getEncodeNumber(num);
			          if (encoded == null) {				
							System.out.println("Bad0 EncodeNumber Number : "+num);
							// A null or empty encoding ends this thread. A decode mismatch below
							// is only printed, and the loop goes on.
							return;
					  }
					  if (encoded.equals("")) {				
							System.out.println("Bad1 EncodeNumber Number : "+num);
							return;
				       }
					  
					  String decoded = Base93.getDecodeNumber(encoded );	
					  if(!num.equals(decoded))
						  System.out.println("Number : "+decoded);
					  
					  String encodedCache = Base93.getEncodeNumberByCache(numCache);
					  if (encodedCache == null) {				
							System.out.println("Cahce Bad0 EncodeNumber Number : "+numCache);
							return;
					  }
					  if (encodedCache.equals("")) {				
							System.out.println("Cahce Bad1 EncodeNumber Number : "+numCache);
							return;
				       }

					  String decodedCache = Base93.getDecodeNumberByCache(encodedCache);
					  if(!numCache.equals(decodedCache))
						  System.out.println("Cahce Number : "+decodedCache);
					  
		            	  count++;
		          }
		      }
		    };
		    th.start();
		}
		  while (run) {
		    try {
		      Thread.sleep(1000);
		    } catch (InterruptedException e) {
		      e.printStackTrace();
		    }
		      System.out.println(count);
		  }
	}

	public static void test2() {
		count = 0;
	  for (int i= 0; i< 100 ; i++) {
	    Thread th = new Thread() {
	      @Override
	      public void run() {
	    	  // The value is fixed, so every thread round-trips "1234" and "1357" (1234 + 123) on
	    	  // every pass.
	    	  long ct = 1234;
	          while (run) {
	    	  String srcStr= String.valueOf(ct);
	    	  String srcCacheStr= String.valueOf(ct + 123);
	          
             String encodeStr = Base93.getEncodeNumber(srcStr);
             String encodeCacheStr = Base93.getEncodeNumberByCache(srcCacheStr);
             String decodeStr = Base93.getDecodeNumber(encodeStr);
             String decodeCacheStr = Base93.getDecodeNumberByCache(encodeCacheStr);

             if(!srcStr.equals(decodeStr) || !srcCacheStr.equals(decodeCacheStr)){
            	 showText(srcStr+","+decodeStr+","+srcCacheStr+","+decodeCacheStr);
            	 System.out.println("transform error");
            	 break;
             }
             else				
            	 count++;
          }
	      }
	    };
	    th.start();
	  }
	  while (run) {
	    try {
	      Thread.sleep(1000);
	    } catch (InterruptedException e) {
	      e.printStackTrace();
	    }
	    System.out.println(count);
	  }
	   
	}
	
	public static void main(String[] args) {
		frame = new main();
	   	// The FlowLayout set here replaces the null layout from the constructor. FlowLayout
	   	// ignores the BorderLayout.CENTER constraint given to add.
	   	frame.getContentPane().setLayout (new FlowLayout());
		log = new JTextArea(10,30);
		JScrollPane  scrollPane = new JScrollPane(log);
		frame.setPreferredSize(new Dimension(200,200));
		frame.add(scrollPane, BorderLayout.CENTER);
		frame.setSize(400,220);
	    frame.setLocation(250, 250);
	    frame.setVisible(true);

	    // Never returns while run is true, so main stays in the polling loop.
	    testByteArray();
	    
	}

	public main() {
		super("base93");
		setLayout(null);
	}
	
	public static void print(String data){
		System.out.println(data);
	}
	
	public static void showText(String data){
		log.append(data + '\n');
		// Moves the caret to the end of the document so the newest line stays in view.
		log.setCaretPosition(log.getDocument().getLength());		
	}
}
