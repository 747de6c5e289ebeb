package com.evtebex.electronwheel.util;

/**
 * Knuth-Morris-Pratt Algorithm for Pattern Matching
 */
public class KMPMatch {
  /**
   * Finds the first occurrence of the pattern in the text.
   */
  public static int indexOf(byte[] data, byte[] pattern) {
    // Returns the start index of the first match, or -1. Example: data {1,2,1,2,3}, pattern
    // {1,2,3} returns 2.
    int[] failure = computeFailure(pattern);

    int j = 0;
    if (data.length == 0) return -1;

    for (int i = 0; i < data.length; i++) {
      while (j > 0 && pattern[j] != data[i]) {
        // On a mismatch, fall back to the longest prefix that is also a suffix of the part
        // matched, so no data byte is read twice.
        j = failure[j - 1];
      }
      if (pattern[j] == data[i]) {
        j++;
      }
      if (j == pattern.length) {
        return i - pattern.length + 1;
      }
    }
    return -1;
  }

  /**
   * Computes the failure function using a boot-strapping process,
   * where the pattern is matched against itself.
   */
  private static int[] computeFailure(byte[] pattern) {
    // failure[i] is the longest proper prefix of pattern[0..i] that is also its suffix;
    // {1,2,1,2,3} gives {0,0,1,2,0}.
    int[] failure = new int[pattern.length];

    int j = 0;
    for (int i = 1; i < pattern.length; i++) {
      while (j > 0 && pattern[j] != pattern[i]) {
        j = failure[j - 1];
      }
      if (pattern[j] == pattern[i]) {
        j++;
      }
      failure[i] = j;
    }

    return failure;
  }
}
