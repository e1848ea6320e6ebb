/*
 * Checks that Base93 and Rex93 turn non-negative decimal strings into base-93 text and back. It
 * covers known digit values, round trips through the plain, byte-array and cached paths, rejection
 * of bad input, and a cache that threads resize while using it.
 */
package com.drateto.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Test;

public class Base93Test {

	/**
	 * Resetting the size to 0 after every test stops a size or entries set by one test from
	 * reaching the next.
	 */
	@After
	public void noCache() {
		Base93.setCacheSize(0);
	}

	@Test
	public void encodesKnownValues() {
		assertEquals("a0", Rex93.getEncodeNumber("930"));
		assertEquals("930", Rex93.getDecodeNumber("a0"));
		assertEquals(930L, Rex93.getDecodeLong("a0"));
		assertEquals("0", Base93.getEncodeNumber("0"));
		// 36·93+62 = 3410, so the expected "A!" pins digit 36 to 'A' and digit 62 to '!'.
		assertEquals("A!", Base93.getEncodeNumber(String.valueOf(36 * 93 + 62)));
		assertEquals("~", Base93.getEncodeNumber("92"));
		assertEquals(Long.MAX_VALUE, Rex93.getDecodeLong(Base93.getEncodeNumber(String.valueOf(Long.MAX_VALUE))));
	}

	@Test
	public void roundTripsPlainAndByCache() {
		Base93.setCacheSize(1); // 一格: 每個新輸入都蓋掉前一個
		// 930 is 10·93 and 8649 is 93², so both sit on digit boundaries, and Long.MAX_VALUE is the
		// top of the range.
		for (long n : new long[] { 0, 7, 930, 8649, 123456789012L, System.nanoTime(), Long.MAX_VALUE }) {
			String num = String.valueOf(n);
			String encoded = Base93.getEncodeNumber(num);
			assertEquals(num, Base93.getDecodeNumber(encoded));
			assertArrayEquals(encoded.getBytes(), Base93.getEncodeNumber(num.getBytes()));
			assertArrayEquals(num.getBytes(), Base93.getDecodeNumber(encoded.getBytes()));
			// The second pass reads what the first pass stored, so a cache hit must give the same
			// text as a fresh conversion.
			for (int i = 0; i < 2; i++) {
				assertEquals(encoded, Base93.getEncodeNumberByCache(num));
				assertEquals(num, Base93.getDecodeNumberByCache(encoded));
				assertArrayEquals(encoded.getBytes(), Base93.getEncodeNumberByCache(num.getBytes()));
				assertArrayEquals(num.getBytes(), Base93.getDecodeNumberByCache(encoded.getBytes()));
			}
		}
	}

	@Test
	public void rejectsWhatIsNoNumber() {
		Base93.setCacheSize(8);
		// "-5" fails on its sign and 9223372036854775808 is Long.MAX_VALUE + 1. Base93 answers
		// each of these with an empty string or array, while Rex93 hands back the input or null.
		for (String bad : new String[] { "", "12a", "-5", "9223372036854775808" }) {
			assertEquals("", Base93.getEncodeNumber(bad));
			assertEquals("", Base93.getEncodeNumberByCache(bad));
			assertEquals(0, Base93.getEncodeNumber(bad.getBytes()).length);
		}
		assertEquals("12a", Rex93.getEncodeNumber("12a"));
		assertEquals(null, Rex93.getEncodeNumber("9223372036854775808"));
		// Twelve 'a' digits cannot fit, since 93^10 ≈ 4.8e19 already exceeds Long.MAX_VALUE.
		for (String bad : new String[] { "", "a\\", "a b", "aaaaaaaaaaaa" }) {
			assertEquals("", Base93.getDecodeNumber(bad));
			assertEquals("", Base93.getDecodeNumberByCache(bad));
			assertEquals(0, Base93.getDecodeNumberByCache(bad.getBytes()).length);
		}
		assertEquals("a\\", Rex93.getDecodeNumber("a\\"));
	}

	@Test
	public void cacheHoldsUnderManyThreads() throws Exception {
		Base93.setCacheSize(64);
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<Integer>> results = new ArrayList<Future<Integer>>();
		for (int t = 0; t < 8; t++) {
			// Bases 1000003 apart keep each thread's 500 numbers disjoint. 500 values against 64
			// to 66 slots force steady eviction.
			final long base = t * 1000003L;
			results.add(pool.submit(new Callable<Integer>() {
				public Integer call() {
					int errors = 0;
					for (int i = 0; i < 50000; i++) {
						String num = String.valueOf(base + i % 500);
						if (!num.equals(Base93.getDecodeNumberByCache(Base93.getEncodeNumberByCache(num))))
							errors++;
						if (i % 1000 == 0)
							Base93.setCacheSize(64 + i % 3); // 其他 thread 還在用時換表
					}
					return errors;
				}
			}));
		}
		for (Future<Integer> result : results)
			assertEquals(Integer.valueOf(0), result.get());
		pool.shutdown();
	}
}
