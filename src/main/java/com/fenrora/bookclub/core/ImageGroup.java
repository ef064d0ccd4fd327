package com.fenrora.bookclub.core;

import java.util.List;

public class ImageGroup implements Comparable
{
  public String    title;
  public int       rank  = 0;
  public List<ImageItem> items;

  /**
   * Compares characters over the shared prefix. Returns 1 when name1's first differing
   * character is greater and -1 when it is smaller; otherwise the shorter name sorts first,
   * and equal names return 0.
   */
  private int compareNames(final String name1, final String name2)
  {
    final char[] list1 = name1.toCharArray();
    final char[] list2 = name2.toCharArray();
    int result = Integer.compare(list1.length, list2.length);

    final int max = Math.min(list1.length, list2.length);
    for (int index = 0; index < max; index++) {
      if (list1[index] > list2[index]) {
        result = 1;
        break;
      }
      else if (list1[index] != list2[index] && list1[index] < list2[index]) {
        result = -1;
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
