package com.lanvorio.quasar.tools.math;

import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A multiplicative Xorshift random number generator.
 * 
 * <p>
 * This version uses a circular buffer of length 16.
 * 
 * <p>
 * It implements the <code>next(int bits)</code> method as wanted by the Java API.
 * The default constructor seeds the generator with {@link #randomSeed()}.
 */
public class Xorshift extends Random {
  /** For Serializable. */
  private static final long serialVersionUID = 1L;

  /** The state. */
  private long[] state;

  /** The index in the state array. */
  private int index;

  /** Constructor for un-seeded Xorshift generator. */
  public Xorshift() {
    this(randomSeed());
  }
  
  public static void main(String... args) {
    long counterMax = (long) Math.pow(2,1024);
    for(long counter=0; counter<counterMax; counter++) {
      Xorshift xo = new Xorshift();
      xo.nextLong();
    }
  }

  /**
   * Constructor for seeded Xorshift generator.
   * 
   * @param seed the seed
   */
  public Xorshift(long seed) {
    super(seed);
  }

  /**
   * The next given number of random bits.
   * 
   * @param bits the number of random bits
   * @return the random number
   */
  protected int next(int bits) {
    return (int) (nextLong() >>> (64 - bits));
  }

  /**
   * The next 64 bit random number.
   * 
   * @return the next long
   */
  public synchronized long nextLong() {
    final long s0 = state[index];
    long s1 = state[index = (index + 1) & 15];
    s1 ^= s1 << 1;
    return (state[index] = s1 ^ s0 ^ (s1 >>> 13) ^ (s0 >>> 7)) * 1181783497276652981L;
  }

  public int nextInt() {
    return (int) nextLong();
  }

  public int nextInt(int n) {
    return (int) nextLong(n);
  }

  public long nextLong(long n) {
    if (n <= 0) {
      throw new IllegalArgumentException();
    }
    long bits;
    long val;
    do {
      bits = (nextLong() >>> 1);
      val = bits % n;
    } while (bits - val + (n - 1) < 0);
    return val;
  }

  public double nextDouble() {
    return (nextLong() >>> 11) * 1.1102230246251565E-16;
  }

  public float nextFloat() {
    return (nextLong() >>> 40) * (1.0f / (1L << 24));
  }

  public boolean nextBoolean() {
    return (nextLong() & 1) != 0;
  }

  /** Fills the array from its end towards its start. */
  public void nextBytes(byte[] bytes) {
    int len = bytes.length;
    int n = 0;
    while (len != 0) {
      n = Math.min(len, 8);
      for (long bits = nextLong(); n-- != 0; bits >>= 8) {
        bytes[--len] = (byte) bits;
      }
    }
  }

  private static final AtomicLong seedCounter = new AtomicLong();

  /**
   * A seed made from a counter and the system time, mixed by shifts and
   * multiplications.
   * 
   * @return the random seed
   */
  public static long randomSeed() {
    long seed = seedCounter.incrementAndGet() + System.nanoTime();
    seed = (seed ^ (seed >>> 33)) * 0xff51afd7ed558ccdL;
    seed = (seed ^ (seed >>> 33)) * 0xc4ceb9fe1a85ec53L;
    seed = seed ^ (seed >>> 33);
    return seed;
  }

  public synchronized void setSeed(long seed) {
    if (state == null) {
      state = new long[16];
    }
    int i = state.length;
    while (i-- != 0) {
      state[i] = seed != 0 ? seed : ~0;
    }

    i = state.length << 2;
    while (i-- != 0) {
      nextLong();
    }
  }
}
