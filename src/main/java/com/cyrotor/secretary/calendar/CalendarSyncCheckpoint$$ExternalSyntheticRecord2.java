/*
 * Formats a record as SimpleName[name=value, ...], pairing the semicolon-separated names with the
 * array values by position. For example, names "a;b" with values [1, 2] on class P give "P[a=1,
 * b=2]", and empty names give "P[]".
 */
package com.cyrotor.secretary.calendar;

public final class CalendarSyncCheckpoint$$ExternalSyntheticRecord2 {
  public static String describeRecord(Object[] ref, Class cls, String str) {
    String[] arr$;
    StringBuilder sb = new StringBuilder();
    sb.append(cls.getSimpleName());
    sb.append("[");
    if (str.length() == 0) {
      arr$ = new String[0];
    } else {
      arr$ = str.split(";");
    }
    for (int idx = 0; idx < arr$.length; idx++) {
      sb.append(arr$[idx]);
      sb.append("=");
      sb.append(ref[idx]);
      if (idx != arr$.length - 1) {
        sb.append(", ");
      }
    }
    sb.append("]");
    return sb.toString();
  }
}
