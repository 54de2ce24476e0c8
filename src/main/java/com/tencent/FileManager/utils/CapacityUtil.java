/*
 * Turns a byte count into a short string with 1024-based units: below 1024 it is an integer plus
 * B, otherwise two decimals plus K, M or G. For example, 1536 gives 1.50K.
 */
package com.tencent.FileManager.utils;

import java.text.DecimalFormat;

public class CapacityUtil
{
  public static String Capa2Str(long size)
  {
    String str = new String();
    if (size < 1024L)
    {
      str = Long.toString(size) + "B";
    }
    else if (size < 1048576L)
    {
      str = new DecimalFormat("#0.00").format((float)size / 1024.0F) + "K";
    }
    else if (size < 1073741824L)
    {
      str = new DecimalFormat("#0.00").format((float)size / 1024.0F / 1024.0F) + "M";
    }
    else
    {
      float gigabytes = (float)size / 1024.0F / 1024.0F / 1024.0F;
      str = new DecimalFormat("#0.00").format(gigabytes) + "G";
    }
    return str;
  }
}
