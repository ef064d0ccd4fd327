package com.fenrora.bookclub.core;

import java.util.List;

public class ImageGroup implements Comparable
{
  public String    title;
  public int       rank  = 0;
  public List<ImageItem> items;

  /**
   * Compares characters over the shared prefix only. Returns 1 only when name1's first differing
   * character is greater, and -1 otherwise, including equal names and prefixes, so it never
   * returns 0.
   */
  private int compareNames(final String name1, final String name2)
  {
    int result = -1;
    final char[] list1 = name1.toCharArray();
    final char[] list2 = name2.toCharArray();

    final int max = Math.min(list1.length, list2.length);
    for (int index = 0; index < max; index++) {
      if (list1[index] > list2[index]) {
        result = 1;
        break;
      }
      else if (list1[index] != list2[index] && list1[index] < list2[index]) {
        break;
      }
    }

    return result;
  }

  public int compareWith(ImageGroup other)
  {
    return compareNames(title, other.title);
  }

  public int compareTo(Object another)
  {
    // Throws ClassCastException unless another is an ImageGroup.
    return this.compareWith((ImageGroup) another);
  }
}
