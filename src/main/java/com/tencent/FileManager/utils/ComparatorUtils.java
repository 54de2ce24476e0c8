/*
 * Comparators for sorting lists of file-info maps, reading the keys fileName, fileSize,
 * lastModifiedTime and subFileNum. In most cases an entry that holds a subFileNum key sorts before
 * one without it, and two such entries are ordered by name. Names are compared with a Collator for
 * the China locale. Every comparator casts its arguments to Map, so the list must hold only maps.
 */
package com.tencent.FileManager.utils;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

public class ComparatorUtils
{
  /**
   * Ordering depends on the category index given at construction.
   */
  public static class ComparatorName
    implements Comparator
  {
    private int mCategoryIndex;
    private Comparator mCompator;

    public ComparatorName(int categoryIndex)
    {
      Locale locale = Locale.CHINA;
      this.mCompator = Collator.getInstance(locale);
      this.mCategoryIndex = categoryIndex;
    }

    public int compare(Object first, Object second)
    {
      Map map1 = (Map)first;
      Map map2 = (Map)second;
      int result;
      // Categories 1 to 6 ignore subFileNum and sort purely by name; any other index, such as 0,
      // puts subFileNum entries first. Every branch that compares uses the same collated name
      // order, and a missing fileName throws NullPointerException.
      if ((this.mCategoryIndex == 2) || (this.mCategoryIndex == 4) || (this.mCategoryIndex == 5))
        result = this.mCompator.compare(map1.get("fileName").toString(), map2.get("fileName").toString());
      else if ((this.mCategoryIndex == 3) || (this.mCategoryIndex == 1) || (this.mCategoryIndex == 6))
        result = this.mCompator.compare(map1.get("fileName").toString(), map2.get("fileName").toString());
      else if ((!map1.containsKey("subFileNum")) && (!map2.containsKey("subFileNum")))
        result = this.mCompator.compare(map1.get("fileName").toString(), map2.get("fileName").toString());
      else if ((map1.containsKey("subFileNum")) && (!map2.containsKey("subFileNum")))
        result = -1;
      else if ((!map1.containsKey("subFileNum")) && (map2.containsKey("subFileNum")))
        result = 1;
      else
        result = this.mCompator.compare(map1.get("fileName").toString(), map2.get("fileName").toString());
      return result;
    }
  }

  /**
   * Entries without subFileNum sort by ascending fileSize, which must be a Long; entries with
   * subFileNum come first and are ordered among themselves by name, not size.
   */
  public static class ComparatorSize
    implements Comparator
  {
    private Comparator mCompator;

    public ComparatorSize()
    {
      Locale locale = Locale.CHINA;
      this.mCompator = Collator.getInstance(locale);
    }

    public int compare(Object first, Object second)
    {
      Map map1 = (Map)first;
      Map map2 = (Map)second;
      int result;
      if ((!map1.containsKey("subFileNum")) && (!map2.containsKey("subFileNum")))
      {
        Long size1 = (Long)map1.get("fileSize");
        Long size2 = (Long)map2.get("fileSize");
        // Explicit three-way comparison of the longs; for example, sizes 10 and 2048 give -1,
        // which puts the 10-byte file first.
        if (size1.longValue() < size2.longValue())
          result = -1;
        else if (size1.longValue() == size2.longValue())
          result = 0;
        else
          result = 1;
      }
      else if ((map1.containsKey("subFileNum")) && (!map2.containsKey("subFileNum")))
      {
        result = -1;
      }
      else if ((!map1.containsKey("subFileNum")) && (map2.containsKey("subFileNum")))
      {
        result = 1;
      }
      else
      {
        result = this.mCompator.compare(map1.get("fileName").toString(), map2.get("fileName").toString());
      }
      return result;
    }
  }

  /**
   * Like ComparatorSize but on lastModifiedTime, with the sign inverted so the newest entry
   * without subFileNum comes first.
   */
  public static class ComparatorTime
    implements Comparator
  {
    private Comparator mCompator;

    public ComparatorTime()
    {
      Locale locale = Locale.CHINA;
      this.mCompator = Collator.getInstance(locale);
    }

    public int compare(Object first, Object second)
    {
      Map map1 = (Map)first;
      Map map2 = (Map)second;
      int result;
      if ((!map1.containsKey("subFileNum")) && (!map2.containsKey("subFileNum")))
      {
        Long time1 = (Long)map1.get("lastModifiedTime");
        Long time2 = (Long)map2.get("lastModifiedTime");
        // Newest first
        if (time1.longValue() < time2.longValue())
          result = 1;
        else if (time1.longValue() == time2.longValue())
          result = 0;
        else
          result = -1;
      }
      else if ((map1.containsKey("subFileNum")) && (!map2.containsKey("subFileNum")))
      {
        result = -1;
      }
      else if ((!map1.containsKey("subFileNum")) && (map2.containsKey("subFileNum")))
      {
        result = 1;
      }
      else
      {
        result = this.mCompator.compare(map1.get("fileName").toString(), map2.get("fileName").toString());
      }
      return result;
    }
  }

  /**
   * Orders by the extension from the last dot onward, lower-cased and compared character by
   * character rather than collated. Names without a dot come first and tie with each other. For
   * example, a.TXT and b.jpg compare .txt with .jpg and give a positive result, so b.jpg sorts
   * first. Equal extensions return 0, so a stable sort keeps their earlier order.
   */
  public static class ComparatorType
    implements Comparator<Object>
  {
    public int compare(Object first, Object second)
    {
      Map map1 = (Map)first;
      Map map2 = (Map)second;
      int dotIndex1 = map1.get("fileName").toString().lastIndexOf(".");
      int dotIndex2 = map2.get("fileName").toString().lastIndexOf(".");
      int result;
      if ((dotIndex1 == -1) && (dotIndex2 == -1))
        result = 0;
      else if (dotIndex1 == -1)
        result = -1;
      else if (dotIndex2 == -1)
        result = 1;
      else
        result = map1.get("fileName").toString().substring(dotIndex1, map1.get("fileName").toString().length()).toLowerCase(Locale.CHINA).compareTo(map2.get("fileName").toString().substring(dotIndex2, map2.get("fileName").toString().length()).toLowerCase(Locale.CHINA));
      return result;
    }
  }
}
