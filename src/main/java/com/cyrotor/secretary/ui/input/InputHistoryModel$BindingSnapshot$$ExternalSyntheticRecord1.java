/*
 * Builds a record-style text form from a class, a field array and a semicolon-separated name list,
 * pairing each name with the field at the same index.
 */
package com.cyrotor.secretary.ui.input;

public final class InputHistoryModel$BindingSnapshot$$ExternalSyntheticRecord1 {
    /**
     * Helper to format a given record containing type and fields. See Record.toString().
     */
    public static String formatRecord(Object[] fields, Class recordClass, String namesWithSemis) {
      int index = 0;
      // An empty name string yields "Name[]"; with names "text;scrollX" and fields {"a", 3} for
      // State the result is "State[text=a, scrollX=3]", and fields must hold at least as many
      // entries as names.
      String[] names = namesWithSemis.isEmpty() ? new String[0] : namesWithSemis.split(";");
      StringBuilder sb = new StringBuilder();
      sb.append(recordClass.getSimpleName()).append("[");
      while (index < names.length) {
          sb.append(names[index]).append("=").append(fields[index]);
          sb.append(index != (names.length - 1) ? ", " : "");
          index++;
      }
      return sb.append("]").toString();
    }
}
